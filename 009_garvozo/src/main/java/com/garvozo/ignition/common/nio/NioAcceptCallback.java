package com.garvozo.ignition.common.nio;

public interface NioAcceptCallback {

    /**
     * A successful connection has been accepted.
     *
     * @param identifier the identifier of the accepted connection.
     */
    public NioCallback acceptDone(AbstractNioManager.NioIdentifier identifier);

    /**
     * A connection failed to be created.
     *
     * @param e The exception that caused this method to be called.
     */
    public void acceptFailed(Exception e);

}
