/*
 * Records whether a peer is connected, when it last synced and the peer's id; there are no
 * setters, so values are fixed at construction.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ClusterPeerConnectionStatus {
    private boolean isConnected = false;
    /**
     * -1 marks that no sync time was given, as the no-argument constructor leaves it, and peerId
     * then stays null.
     */
    private long lastSyncTimestamp = -1;
    private String peerId = null;

    public ClusterPeerConnectionStatus() { }

    public ClusterPeerConnectionStatus(final boolean isConnected, final long lastSyncTimestamp, final String peerId) {
        this.isConnected = isConnected;
        this.lastSyncTimestamp = lastSyncTimestamp;
        this.peerId = peerId;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public String getPeerId() {
        return peerId;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("isConnected", isConnected)
            .append("lastSyncTimestamp", lastSyncTimestamp)
            .append("peerId", peerId)
            .toString();
    }
}
