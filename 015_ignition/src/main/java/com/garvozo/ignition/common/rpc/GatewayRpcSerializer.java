/*
 * Gateway side of RPC serialization. It writes a call's return value to a stream and reads the
 * call's parameters back from a stream, keyed by the RpcCall that identifies the target.
 */
package com.garvozo.ignition.common.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Encodes RPC return values, and decodes RPC parameters.
 */
public interface GatewayRpcSerializer {
    /**
     * Whatever this writes must be readable by the client-side readReturnValue for the same call.
     */
    void writeReturnValue(OutputStream out, RpcCall call, Object result) throws IOException;

    @NonNull
    List<Object> readParameters(InputStream in, RpcCall call) throws IOException;
}
