/*
 * Peer connection status extended with the peer's NodeInfo. Every getter tolerates a null info:
 * the peer id becomes an empty string, the version is null, the activity level is Undecided and
 * the project state is Unknown. The no-argument constructor leaves info null and keeps the base
 * defaults, so its peer id is null rather than empty.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.cluster.NodeInfo;

import java.util.Date;

public class PeerStatus extends ClusterPeerConnectionStatus {
    NodeInfo info;

    public PeerStatus() {
    }

    public PeerStatus(boolean isConnected, Date lastActivity, NodeInfo info) {
        super(isConnected, lastActivity, (info == null) ?
                                         "" :
                                         info.getAddress());
        this.info = info;
    }

    public Version getVersion() {
        return (info == null) ?
               null :
               info.getVersion();
    }

    public ActivityLevel getActivityLevel() {
        return (info == null) ?
               ActivityLevel.Undecided :
               info.getActivityLevel();
    }

    public ProjectState getProjectState() {
        return (info == null) ?
               ProjectState.Unknown :
               info.getProjectState();
    }
}
