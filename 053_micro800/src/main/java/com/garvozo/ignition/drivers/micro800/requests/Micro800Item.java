/*
 * Common identity shared by read and write items: the OPC UA node being served, the device tag it
 * maps to, and an optional bit position within that tag's value.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;

import java.util.Optional;

import javax.annotation.Nullable;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * Abstract class for items that are used to make requests to a Micro800 device.
 */
public abstract class Micro800Item {

    private final NodeId nodeId;
    private final Micro800Tag tag;
    /**
     * Null when the whole value is addressed. getBitIndex exposes it as an Optional.
     */
    private final Integer bitIndex;

    protected Micro800Item(NodeId nodeId, Micro800Tag tag, @Nullable Integer bitIndex) {
        this.nodeId = nodeId;
        this.tag = tag;
        this.bitIndex = bitIndex;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public Micro800Tag getTag() {
        return tag;
    }

    public Optional<Integer> getBitIndex() {
        return Optional.ofNullable(bitIndex);
    }

}
