package com.garvozo.ignition.gateway.redundancy.channels;

import com.garvozo.ignition.gateway.redundancy.types.ChannelState;

import java.util.EventListener;

/**
 * Notified when a channel changes state or something happens that may affect the node's redundancy
 * state.
 */
public interface ChannelStateListener extends EventListener {
    public void channelStateChanged(ChannelState newState);

    public void channelSituationChanged();   //this is to let client code know that something interesting happened that may affect machine state
}
