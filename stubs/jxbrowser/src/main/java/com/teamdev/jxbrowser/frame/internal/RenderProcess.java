// Stand-in for the engine's renderer process of a frame. The stand-in has none: its connection
// fails every call.
package com.teamdev.jxbrowser.frame.internal;

import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class RenderProcess {

    private final Connection connection;

    public RenderProcess(Connection connection) {
        this.connection = connection;
    }

    public Connection connection() {
        return connection;
    }
}
