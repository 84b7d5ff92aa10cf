// Stand-in for the engine's protocol stub of a media receiver: its calls go through the connection
// to the Chromium process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.cast.internal.rpc;

import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class MediaReceiverStub {

    private static final String SERVICE = "MediaReceiver";

    private final Connection connection;

    public MediaReceiverStub(Connection connection) {
        this.connection = connection;
    }

    public MediaReceiverStateResult getState(MediaReceiverDetailsRequest request) {
        return connection.call(SERVICE, "getState", request);
    }

    public MediaSourceResponse supportsMediaSource(MediaSourceRequest request) {
        return connection.call(SERVICE, "supportsMediaSource", request);
    }
}
