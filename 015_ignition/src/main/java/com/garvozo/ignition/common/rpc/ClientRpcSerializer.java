package com.garvozo.ignition.common.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jspecify.annotations.Nullable;

/**
 * Encodes RPC parameters, and decodes RPC return values.
 */
public interface ClientRpcSerializer {
    /**
     * Writes the given params to the given stream. {@link #readReturnValue(InputStream, RpcCall) readReturnValue()} MUST then be able to parse {@code out} properly.
     */
    void writeParameters(OutputStream out, RpcCall call, @Nullable Object... params) throws IOException;

    /**
     * Parses the given InputStream back into the return object from the remote invocation.
     */
    @Nullable
    Object readReturnValue(InputStream in, RpcCall call) throws Exception;
}
