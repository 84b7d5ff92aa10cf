package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.List;

import org.python.core.PyObject;

/**
 * Declares the IALabsDatasource RPC service for adding, removing and reconfiguring datasources and
 * running update queries. Several methods take a PyObject array plus a String array instead of
 * typed parameters.
 */
@RpcInterface(packageId = "IALabsDatasource")
public interface IALabsDatasourceRpc {
    void addDatasourceImpl(PyObject[] pyObjects, String[] strings) throws Exception;

    void removeDatasourceImpl(String datasourceName) throws Exception;

    void setDatasourceEnabledImpl(String datasourceName, boolean enabled) throws Exception;

    void setDatasourceMaxConnectionsImpl(String datasourceName, int maxConnections) throws Exception;

    void setDatasourceConnectUrlImpl(String datasourceName, String connectUrl) throws Exception;

    boolean runSFUpdateQueryImpl(String sql, List<String> args) throws Exception;

    boolean runSFPrepUpdateImpl(PyObject[] pyObjects, String[] strings) throws Exception;
}
