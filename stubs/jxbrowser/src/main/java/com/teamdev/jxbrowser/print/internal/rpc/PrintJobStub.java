// Stand-in for the engine's protocol stub of print jobs: its calls go through the connection to
// the Chromium process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.print.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.BoolValue;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class PrintJobStub {

    private final Connection connection;

    public PrintJobStub(Connection connection) {
        this.connection = connection;
    }

    public BoolValue applySettings(ApplySettingsRequest request) {
        return connection.call("PrintJob", "applySettings", request);
    }
}
