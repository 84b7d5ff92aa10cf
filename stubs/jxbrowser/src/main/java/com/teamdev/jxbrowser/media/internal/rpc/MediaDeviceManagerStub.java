// Stand-in for the engine's protocol stub of the media devices: its calls go through the
// connection to the Chromium process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.media.internal.rpc;

import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class MediaDeviceManagerStub {

    private static final String SERVICE = "MediaDeviceManager";

    private final Connection connection;

    public MediaDeviceManagerStub(Connection connection) {
        this.connection = connection;
    }

    public MediaDeviceList getDevices(MediaDeviceTypeValue request) {
        return connection.call(SERVICE, "getDevices", request);
    }
}
