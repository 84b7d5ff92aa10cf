package com.garvozo.ignition.common.nio;

public interface NioConnectCallback {

    /**
     * Connection to remote host is made.
     *
     * @param id NioIdentifier available for sending data.
     */
    void connectDone(AbstractNioManager.NioIdentifier id);

    /**
     * Will only be called if something prevented the initial connection.
     *
     * @param e The exception that caused this method to be called.
     */
    void connectFailed(Exception e);


    /**
     * Called once when the connection is made. The result receives all data and close events for
     * that connection.
     */
    public NioCallback getNioCallback();
}
