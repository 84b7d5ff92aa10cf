package com.garvozo.ignition.gateway.redundancy.state;

import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.metro.api.ServerId;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Entry point for a node's redundancy role: lifecycle, current state, peer status, listener
 * registration and access to the synchronization manager.
 */
public interface StateManager {

    void start();

    void stop();

    RedundancyState getCurrentState();

    PeerStatus getPeerConnectionStatus();

    void updateSettings(RedundancySettings settings);

    void addRedundancyStateListener(RedundancyStateListener listener);

    void removeRedundancyStateListener(RedundancyStateListener listener);

    /**
     * The start time in milliseconds of the redundant master.
     *
     * @return the startup number of milliseconds since January 1, 1970
     */
    Long getMasterStartTime();

    /**
     * Returns a list because the master may be reachable at more than one HTTP address.
     */
    List<HttpURL> getMasterHttpAddress();

    NodeInfo getNodeInfo();

    NodeInfo getPeerInfo();

    /**
     * Asks the peer to move to the given activity level; the request is made from this node, not
     * applied locally.
     */
    void requestPeerActivityLevel(ActivityLevel level);

    void forceFullPulls();

    /**
     * Used to append redundancy metrics to gather passes.
     *
     * @param metrics the metrics map to append to
     */
    void appendMetrics(Map<String, List<MetricValue>> metrics);

    UUID getSessionId();

    void updatePeerInfo(NodeInfo peerInfo);

    /**
     * Nullable: callers must handle the case where no peer address is known.
     */
    @Nullable ServerId getPeerAddress();

    SynchronizationManager getSynchronizationManager();
}
