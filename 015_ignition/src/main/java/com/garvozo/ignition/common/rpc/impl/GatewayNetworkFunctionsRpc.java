package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.List;

/**
 * Declares the RPC service that lists remote servers, optionally registered ones only.
 */
@RpcInterface(packageId = "gateway.network")
public interface GatewayNetworkFunctionsRpc {
    List<String> getRemoteServers(boolean registeredOnly);
}
