/*
 * Immutable order handed to the selector thread: register a channel with the given interest bits,
 * replace a registered channel's interest set, or disconnect it. For Disconnect, ops is ignored
 * and the manager passes 0.
 */
package com.garvozo.ignition.common.nio;

import java.nio.channels.spi.AbstractSelectableChannel;

public class ChangeRequest {

    public enum ChangeRequestType {
        Register, ChangeOps, Disconnect
    }

    private final ChangeRequestType type;
    private final AbstractSelectableChannel channel;
    private final int ops;

    public ChangeRequest(ChangeRequestType type, AbstractSelectableChannel channel, int ops) {
        this.type = type;
        this.channel = channel;
        this.ops = ops;
    }

    public ChangeRequestType getType() {
        return type;
    }

    public AbstractSelectableChannel getChannel() {
        return channel;
    }

    public int getOps() {
        return ops;
    }

}
