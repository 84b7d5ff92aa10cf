/*
 * Declares query and update calls to the Gateway over RPC under package id "query". The query
 * calls return nothing and the update calls return integer lists; the prep variants take their
 * parameters as a byte array instead of a string.
 */
package com.garvozo.ignition.common.db.rpc;

import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.List;

/**
 * RPC interface for query calls on the Gateway.
 */
@RpcInterface(packageId = "query")
public interface QueryRpc {
    void query(String project, String dsName, Integer timeout, String token) throws Exception;

    void prepQuery(String project, String dsName, byte[] params, Integer timeout, String token) throws Exception;

    List<Integer> update(String project, String dsName, String params, boolean getKey, boolean sfEnabled) throws Exception;

    List<Integer> prepUpdate(String project, String dsName, byte[] params, String token, boolean getKey, boolean sfEnabled) throws Exception;
}
