// Stand-in for the engine's protocol stub of a cast session: its calls go through the connection
// to the Chromium process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.cast.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.BoolValue;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Empty;
import com.teamdev.jxbrowser.deps.com.google.protobuf.StringValue;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class CastSessionStub {

    private static final String SERVICE = "CastSession";

    private final Connection connection;

    public CastSessionStub(Connection connection) {
        this.connection = connection;
    }

    public StringValue getDescription(CastSessionDetailsRequest request) {
        return connection.call(SERVICE, "getDescription", request);
    }

    public Empty stop(StopCastSessionRequest request) {
        return connection.call(SERVICE, "stop", request);
    }

    public BoolValue isAlive(CastSessionDetailsRequest request) {
        return connection.call(SERVICE, "isAlive", request);
    }
}
