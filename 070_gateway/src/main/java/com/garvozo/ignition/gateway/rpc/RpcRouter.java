package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.RpcCall;

import java.util.Optional;

import org.jspecify.annotations.NonNull;

/**
 * Maps an RPC call to an RPC handler (the thing that takes the incoming request and turns it back into Java)
 */
public interface RpcRouter {

    /**
     * Returns the RPC handler responsible for the function in question.
     *
     * @param rpcCall the function to route
     * @return the requested RPC handle; may be empty if the requested function is not found
     */
    @NonNull Optional<RpcHandler> getRpcHandler(RpcCall rpcCall);

}
