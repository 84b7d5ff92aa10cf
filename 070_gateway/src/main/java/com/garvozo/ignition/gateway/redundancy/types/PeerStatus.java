/*
 * Adds the peer's node info and reads version, activity level and project state from it, falling
 * back to null, Undecided and Unknown without info.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.cluster.NodeInfo;

/**
 * Detailed information about its peer.
 */
public class PeerStatus extends ClusterPeerConnectionStatus {

    NodeInfo info;

    public PeerStatus() {
    }

    public PeerStatus(boolean isConnected, long lastSync, NodeInfo info) {
        // A null info gives an empty peer id here, unlike the null left by the no-argument
        // constructor.
        super(isConnected, lastSync, info == null ? "" : info.getAddress());
        this.info = info;
    }

    public Version getVersion() {
        return info == null ? null : info.getVersion();
    }

    public ActivityLevel getActivityLevel() {
        return info == null ? ActivityLevel.Undecided : info.getActivityLevel();
    }

    public ProjectState getProjectState() {
        return info == null ? ProjectState.Unknown : info.getProjectState();
    }
}
