/*
 * Holds one write request for an OPC node: the target node id and the value to write.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.opc.BasicServerNodeId;
import com.garvozo.ignition.common.opc.ServerNodeId;

public class BasicWriteRequest implements OPCWriteRequest {

    protected ServerNodeId nodeId;
    protected Object value;

    /**
     * Builds a BasicServerNodeId from the server name and item path.
     */
    public BasicWriteRequest(String serverName, String itemPath, Object value) {
        this(new BasicServerNodeId(serverName, itemPath), value);
    }

    public BasicWriteRequest(ServerNodeId nodeId, Object value) {
        this.nodeId = nodeId;
        this.value = value;
    }

    @Override
    public ServerNodeId getNodeId() {
        return nodeId;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Writing 42 gives the node id text, a slash, then 42.
        return String.format("%s/%s", nodeId, value);
    }
}
