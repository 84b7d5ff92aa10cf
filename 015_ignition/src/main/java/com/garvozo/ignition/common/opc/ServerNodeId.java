package com.garvozo.ignition.common.opc;

/**
 * The server and node id together, identifying a node on a server.
 */
public record ServerNodeId(String serverName, String nodeId) {

    /** Get the server portion of this identifier */
    public String getServerName() {
        return serverName;
    }

    /** Get the node ID portion of this identifier */
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public String toString() {
        // Renders as the server in brackets followed by the node id, e.g. [Local]ns=1;s=Tag.
        return "[" + serverName + "]" + nodeId;
    }

}
