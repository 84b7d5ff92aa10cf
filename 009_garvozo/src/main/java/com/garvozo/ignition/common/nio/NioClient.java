package com.garvozo.ignition.common.nio;

import java.net.InetSocketAddress;

/**
 * Client-side manager that opens outgoing connections. The result is always reported to the
 * callback and never thrown to the caller.
 */
public interface NioClient extends NioManager {

    /**
     * Initiates a connection to a host/port.  Once the connection is made (the callback is called),
     * you can use the NioIdentifier passed to the callback to send data.
     *
     * @param address the host & port of the server.
     * @param connectCallback the callback to fire.
     */
    void connect(InetSocketAddress address, NioConnectCallback connectCallback);

}
