package com.garvozo.ignition.gateway.sqltags.model;

/**
 * A driver registered in a database tag provider's driver table: its name and the address at which it answers
 * OPC browse requests for the tags it drives.
 */
public class DriverInformation {
    /**
     * All fields stay null or zero until their setters run, and nothing here validates them.
     */
    private String name;
    private String ipAddr;
    private int port;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return String.format("DriverInformation[name=%s, ipAddr=%s, port=%d]", name, ipAddr, port);
    }
}
