/*
 * Contract for a gateway's redundancy state manager, covering start and stop, the current
 * redundancy state, peer connection status, settings updates and state listeners, plus session and
 * peer identity, peer activity-level requests, configuration sync, queued update tasks and
 * metrics. MasterStateManager supplies the master-side behaviour for several of these methods.
 */
package com.garvozo.ignition.gateway.redundancy.state;

import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.messages.SRMessage;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.metro.api.ServerId;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public interface StateManager {

    void start();

    void stop();

    RedundancyState getCurrentState();

    PeerStatus getPeerConnectionStatus();

    void updateSettings(RedundancySettings settings);

    void addRedundancyStateListener(RedundancyStateListener contextListener);

    void removeRedundancyStateListener(RedundancyStateListener contextListener);

    /**
     * Boxed Long; the master returns its own active start time here.
     */
    Long getMasterStartTime();

    long getActiveStartTime();

    List<HttpURL> getMasterHttpAddress();

    NodeInfo getNodeInfo();

    NodeInfo getPeerInfo();

    /**
     * Asks the peer node to adopt the given level; the master version also adjusts its own pending
     * override.
     */
    void requestPeerActivityLevel(ActivityLevel level);

    void forceConfigurationSync();

    void queueUpdateTask(SRMessage task);

    void appendMetrics(List<MetricValue> metricValues);

    /**
     * In the master, this is set at registration or adopted from the backup, and reset when the
     * session is destroyed.
     */
    UUID getSessionId();

    void updatePeerInfo(NodeInfo peerInfo);

    /**
     * Null when no peer address has been recorded.
     */
    @Nullable
    ServerId getPeerAddress();

    SynchronizationManager getSynchronizationManager();
}
