package com.garvozo.ignition.common.nio;

import java.nio.ByteBuffer;

public interface NioCallback {

    /**
     * Creates a buffer that the NioManager will use to receive data on.
     *
     * @return the newly created ByteBuffer.  Could be Direct or Heap, depending on your preference.
     */
    ByteBuffer createBuffer();

    /**
     * Handles the arrival of data that the NioManager received.
     *
     * @param buffer a ByteBuffer full of data.
     * Important Note: each call to dataArrived() may be passed the same ByteBuffer, with
     * different data.  Thusly, you should parse out any data you are interested in from
     * this ByteBuffer *before* relinquishing control of the thread that this method was called on.
     *
     * Also, must be thread-safe - the NioManager cares not what thread this method is called on.  It may
     * be called on a different thread for each invocation.
     */
    void dataArrived(ByteBuffer buffer);

    /**
     * Called when an established connection is closed.
     *
     * @param e The exception that caused this method to be called.
     */
    void connectionClosed(Exception e);

    /**
     * Will only be called if an established connection is lost.  This is a more violent
     * disconnect than *closed.
     *
     * @param e The exception that caused this method to be called.
     */
    public void connectionLost(Exception e);
}
