package com.garvozo.ignition.common.nio;

import java.net.BindException;
import java.net.InetSocketAddress;

public interface NioServer extends NioManager {

    /**
     * Start a server socket on the given port, and begin accepting connections.
     *
     * @param address the address to bind to.
     * @param acceptCallback the callback to fire once a connection is accepted.
     */
    AbstractNioManager.NioServerIdentifier accept(InetSocketAddress address, NioAcceptCallback acceptCallback) throws BindException;

    /**
     * Stop accepting connections on the given address and port.
     *
     * @param serverIdentifier the NioServerIdentifier in question.
     */
    void stop(AbstractNioManager.NioServerIdentifier serverIdentifier);

}
