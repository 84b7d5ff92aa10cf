/*
 * Contract for the gateway redundancy service. It reports the local node's redundancy state and
 * peer status, and runs tasks and message receivers across the pair. It also holds settings,
 * addresses and metrics, and accepts registrations of synchronized state providers. The gauge name
 * constants are built by concatenation starting from SYSTEM_ID, so changing it changes every gauge
 * name.
 */
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.redundancy.types.RedundantTask;
import com.garvozo.ignition.gateway.redundancy.types.SynchronizedStateProvider;
import com.garvozo.ignition.gateway.web.models.SystemMap;
import com.garvozo.metro.api.ServerId;

import java.io.Serializable;
import java.util.List;

public interface RedundancyManager {

    public static final String SYSTEM_ID = "redundancy";
    /**
     * Resolves to "redundancy.sync.rt_queue". The _max constant below appends to this value,
     * giving "redundancy.sync.rt_queue_max".
     */
    public static final String RUNTIME_UPDATES_GAUGE = SYSTEM_ID + ".sync.rt_queue";
    public static final String RUNTIME_UPDATES_GAUGE_MAX = RUNTIME_UPDATES_GAUGE + "_max";
    /**
     * Resolves to "redundancy.sync.queue", with "redundancy.sync.queue_max" as its max companion.
     */
    public static final String CONFIG_UPDATES_GAUGE = SYSTEM_ID + ".sync.queue";
    public static final String CONFIG_UPDATES_GAUGE_MAX = CONFIG_UPDATES_GAUGE + "_max";

    public RedundancyState getCurrentState();

    public PeerStatus getPeerConnectionStatus();

    public boolean isRedundancyEnabled();

    public boolean isActive();

    public boolean isMaster();

    public void requestPeerActivityLevel(ActivityLevel act);

    public void forceConfigurationSync();

    public Long getMasterStartTime();

    public void addRedundancyStateListener(RedundancyStateListener listener);

    public void removeRedundancyStateListener(RedundancyStateListener listener);

    public void addMessageReceiver(String channel, MessageReceiver r);

    public void removeMessageReceiver(String channel, MessageReceiver r);

    /**
     * Three executeTask overloads are declared. One takes a name and payload, one adds a global
     * flag, and one takes a RedundantTask. Each returns a Serializable result and may throw any
     * Exception.
     */
    public Serializable executeTask(String name, Serializable payload)
        throws Exception;

    public Serializable executeTask(String name, Serializable payload,
        boolean global) throws Exception;

    public Serializable executeTask(RedundantTask task) throws Exception;

    public RuntimeStateManager getRuntimeStateManager();

    public void shutdown();

    //// Settings Accessors

    public RedundancySettings getSettings();

    public void applySettings(RedundancySettings settings);

    public Object getConfigLock();

    //// Address APIs

    public boolean isAutoDetectHttp();

    public void updateAddressesInClients();

    public GatewayAddressGroup getAllHttpAddresses();

    /**
     * This default always throws UnsupportedOperationException, so it works only where an
     * implementation overrides it.
     */
    @Deprecated
    public default SystemMap getPeerSystemMap() {
        throw new UnsupportedOperationException();
    }

    ///// Metrics

    public List<MetricValue> getMetrics();

    ///// Node addresses

    public String getLocalAddress();

    public ServerId getPeerAddress();

    ///// Sync Provider API

    public void registerSynchronizedStateProvider(
            SynchronizedStateProvider<?, ?> provider);

    /**
     * Unregistration takes a provider id string rather than the provider instance passed to
     * registration.
     */
    public void unregisterSynchronizedStateProvider(String id);
}
