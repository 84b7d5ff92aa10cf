// Stand-in for the engine's protocol stub of a frame: its calls go through the connection to the
// renderer process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.frame.internal.rpc;

import com.teamdev.jxbrowser.internal.rpc.transport.Connection;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

public final class FrameStub {

    private final Connection connection;

    public FrameStub(Connection connection) {
        this.connection = connection;
    }

    public JsValue executeJavaScript(ExecuteJavaScriptRequest request) {
        return connection.call("Frame", "executeJavaScript", request);
    }
}
