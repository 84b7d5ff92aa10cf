// Stand-in for the engine's protocol stub of JavaScript promises: its calls go through the
// connection to the renderer process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.js.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.Empty;
import com.teamdev.jxbrowser.internal.rpc.OwnedJsPromiseId;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class JsPromiseStub {

    private static final String SERVICE = "JsPromise";

    private final Connection connection;

    public JsPromiseStub(Connection connection) {
        this.connection = connection;
    }

    public ReturnValue then(ThenHandler request) {
        return connection.call(SERVICE, "then", request);
    }

    public ReturnValue executeFinally(FinallyHandler request) {
        return connection.call(SERVICE, "executeFinally", request);
    }

    public ReturnValue catchError(CatchHandler request) {
        return connection.call(SERVICE, "catchError", request);
    }

    public Empty resolve(PromiseCompletionRequest request) {
        return connection.call(SERVICE, "resolve", request);
    }

    public Empty reject(PromiseCompletionRequest request) {
        return connection.call(SERVICE, "reject", request);
    }

    public Empty close(OwnedJsPromiseId request) {
        return connection.call(SERVICE, "close", request);
    }
}
