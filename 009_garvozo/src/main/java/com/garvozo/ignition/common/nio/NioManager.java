package com.garvozo.ignition.common.nio;

import java.nio.ByteBuffer;

public interface NioManager extends Runnable {

    /**
     * Queues up some data to send to a host/port.
     *
     * @param buffer a ByteBuffer that the data is in.  (Use buffer.flip() first, look at the API doc on Buffer for details)
     * @param id the NioIdentifier that tells NioManager which connection to send the data on.
     */
    void send(ByteBuffer buffer, AbstractNioManager.NioIdentifier id);

    /**
     * Close up the socket and clean out NioManager's references to it.  Once a connection is disconnected, the
     * NioIdentifier is invalidated - keep that in mind in case you need to reconnect later.
     *
     * @param id the NioIdentifier of the connection you wish to close down.
     */
    void disconnect(AbstractNioManager.NioIdentifier id);

    /**
     * Blocks until the selector loop ends, then stops the consumer and closes the selector.
     */
    void shutdown();
}
