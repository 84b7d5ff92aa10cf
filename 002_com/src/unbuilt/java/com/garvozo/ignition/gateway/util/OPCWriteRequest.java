package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.opc.ServerNodeId;

/**
 * A single write of one value to one server node.
 */
public interface OPCWriteRequest
{
    /**
     * Get the server node id of the server node to write to.
     *
     * @return the node id of the server node to write to
     */
    public abstract ServerNodeId getNodeId();

    /**
     * Get the value to write.
     *
     * @return the value to write
     */
    public abstract Object getValue();
}
