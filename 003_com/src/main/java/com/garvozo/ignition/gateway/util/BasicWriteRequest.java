/*
 * Holds one OPC write: a target node, the value to write and an optional index range, all fixed at
 * construction and returned by the OPCWriteRequest getters. The string constructors build the
 * ServerNodeId from a server name and item path. The constructors without a range pass null, which
 * getIndexRange turns into an empty Optional.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.opc.ServerNodeId;

import java.util.Optional;

import javax.annotation.Nullable;

public class BasicWriteRequest implements OPCWriteRequest {

    protected ServerNodeId nodeId;
    protected Object value;
    protected IndexRange indexRange;

    public BasicWriteRequest(String serverName, String itemPath, Object value) {
        this(new ServerNodeId(serverName, itemPath), value);
    }

    public BasicWriteRequest(String serverName, String itemPath, Object value, @Nullable IndexRange indexRange) {
        this(new ServerNodeId(serverName, itemPath), value, indexRange);
    }

    public BasicWriteRequest(ServerNodeId nodeId, Object value) {
        this(nodeId, value, null);
    }

    public BasicWriteRequest(ServerNodeId nodeId, Object value, IndexRange indexRange) {
        this.nodeId = nodeId;
        this.value = value;
        this.indexRange = indexRange;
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
    public Optional<IndexRange> getIndexRange() {
        return Optional.ofNullable(indexRange);
    }

    @Override
    public String toString() {
        // Renders as node and value separated by a slash; the index range is left out.
        return String.format("%s/%s", nodeId, value);
    }

}
