package com.garvozo.ignition.common.rpc;

/**
 * Serialization helper covering both the gateway and the client side.
 */
public interface RpcSerializer extends GatewayRpcSerializer, ClientRpcSerializer {
}
