package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.messages.RedundancyMessage;
import com.garvozo.ignition.common.messages.RedundancyMessageHandler;
import com.garvozo.ignition.gateway.redundancy.types.AbstractSynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.metro.api.ServerId;

import java.util.List;
import java.util.Map;

/**
 * Contract for the gateway's redundancy system. The MDC constants are a log4j Thread Context key
 * and value that tag log lines with the redundant provider they come from. The "system" value
 * marks lines logged by the redundancy system itself. The METRIC_* constants are the keys of the
 * MetricValue entries that getMetrics() returns per provider ID. The state getters differ in
 * strength: isActive() holds in Independent or Master mode, isMaster() only in Master mode, and
 * isRedundancyEnabled() only while a peer connection exists. getMasterStartTime() returns null
 * whenever this gateway is not Active, so callers must handle null. getCurrentState() and
 * getPeerConnectionStatus() document a copy as their result, so changing it does not alter the
 * manager. Code that touches the settings object across threads is expected to hold
 * getConfigLock(). executeTask may throw, or with wait=true block until delivery.
 * dispatchOneShotMsg is documented as running executeTask on a background thread.
 */
public interface RedundancyManager {

    /* System identifier for redundancy manager */
    String SYSTEM_ID = "redundancy";

    /*
     * Log4j Thread Context (MDC) keys
     */

    /** MDC key for context attributes for a redundant provider in log4j */
    String MDC_REDUNDANT_PROVIDER = "redundant-provider";

    /** MDC value used for the redundant provider key when logging from the redundancy system itself */
    String MDC_REDUNDANT_PROVIDER_SYSTEM = "system";

    /* Common metrics */

    /** Metric key holding number of queued updates since last interval. */
    String METRIC_QUEUED_UPDATES_PER_SEC = "redundancy.metrics.units.queuedUpdatesPerSec";

    /** Metric key holding number of updates dispatched since last interval. */
    String METRIC_DISPATCHED_UPDATES_PER_SEC = "redundancy.metrics.units.dispatchedUpdatesPerSec";

    /** Metric key holding number of pending updates in the change queue. */
    String METRIC_PENDING_UPDATES = "redundancy.metrics.units.pendingUpdates";

    /** Metric key holding timestamp of last successfully dispatched update */
    String METRIC_LAST_PULL_TIMESTAMP = "redundancy.metrics.units.lastPullTimestamp";

    /** Metric key holding duration in milliseconds of last pull operation from DB */
    String METRIC_LAST_PULL_DURATION = "redundancy.metrics.units.lastPullDuration";

    /** Metric key holding duration in milliseconds of the last push operation to peer. */
    String METRIC_LAST_APPLY_DURATION = "redundancy.metrics.units.lastApplyDuration";

    /** Metric key holding friendly name of unit provider */
    String METRIC_PROVIDER_FRIENDLY_NAME = "redundancy.metrics.friendlyName";

    /** Metric key holding the last sync error of a unit provider */
    String METRIC_LAST_SYNC_ERROR = "redundancy.metrics.lastSyncError";

    /**
     * Gets a copy of the currently local state.
     *
     * @return the local state copy
     */
    RedundancyState getCurrentState();

    /**
     * Gets a copy of the peer's connection status.
     * @return the connection status object
     */
    PeerStatus getPeerConnectionStatus();

    /**
     * True if redundancy operations are active. For a Master, that means that one or more Backups are connected. For a Backup, that means that
     * the master is connected.
     * 
     * @return if redundancy operations are active.
     */
    boolean isRedundancyEnabled();

    /**
     * Simplifies redundancy related logic.
     * 
     * @return true if running in Independent or Master mode
     */
    boolean isActive();

    /**
     * Simplifies redundancy related logic.
     * 
     * @return true if running in Master mode
     */
    boolean isMaster();

    

    /**
     * Requests that a particular {@link ActivityLevel} be set on the node this request is made on
     * @param level the requested ActivityLevel
     */
    void requestPeerActivityLevel(ActivityLevel level);

    /**
     * Forcefully sync configuration.
     */
    void forceConfigurationSync();

    /**
     * For use with the 'longest uptime' conflict resolution option. If this gateway has an ActivityLevel of Active, then this method will return
     * the start time of the most recent 'active' period. For all other ActivityLevels of non-Active, this will return null.
     */
    Long getMasterStartTime();

    /**
     * Register a listener for redundancy status updates
     * 
     * @param rl the RedundancyStateListener to add
     */
    void addRedundancyStateListener(RedundancyStateListener rl);

    /**
     * Remove the specified redundancy state listener
     * 
     * @param rl the RedundancyStateListener to remove
     */
    void removeRedundancyStateListener(RedundancyStateListener rl);

    /**
     * Adds a new redundancy message handler.
     * 
     * @param addr the intended client
     * @param handler the message handler
     */
    void addMessageHandler(String addr, RedundancyMessageHandler<?> handler);

    /**
     * Remove the specified redundancy message handler
     * 
     * @param addr the message address to remove
     */
    void removeMessageHandler(String addr);

    /**
     * Sends a task message to a Client on the peer
     * 
     * @param addr the intended client
     * @param msg the message to send.
     * @throws Exception if the task execution fails.
     */
    void executeTask(String addr, RedundancyMessage<?> msg) throws Exception;

    /**
     * Sends a task message to a Client on the peer
     *
     * @param addr the intended client
     * @param msg the message to send.
     * @param wait true if the calling thread should wait until the message has been delivered.
     * @throws Exception if the task execution fails.
     */
    void executeTask(String addr, RedundancyMessage<?> msg, boolean wait) throws Exception;

    /**
     * Dispatch a single-shot message. Essentially calls {@link #executeTask(String, RedundancyMessage)} in a background thread.
     * @param addr destination handler id for this message
     * @param msg the message
     */
     void dispatchOneShotMsg(String addr, RedundancyMessage<?> msg);
    

    /**
     * Shutdown Redundancy
     */
    void shutdown();

    /**
     * Get the local copy of the redundancy configuration.
     * 
     * @return the current settings
     */
    RedundancySettings getSettings();

    /**
     * Apply the configuration to the redundancy service. Alow this node and peer node to conform to this configuration.
     * 
     * @param config the config to be committed and applied
     */
    void applySettings(RedundancySettings config);

    /**
     * Fetch a reference to the configuration lock object.
     * 
     * @return a reference to the lock object used to restrict threaded access to the redundancy config object
     */
    Object getConfigLock();

    /**
     * Get the redundancy.autoDetectHttp attribute from the config.
     * 
     * @return the autoDetect setting for the redundancy config.
     */
    boolean isAutoDetectHttp();

    /**
     * Update all peers with gateway (node) configuration changes.
     */
    void updateAddressesInClients();

    /**
     * Return the usable ip addresses that this gateway
     * includes in its HTTP.AddressGroup.
     *
     * @return all HTTP addresses for this gateway
     */
    GatewayAddressGroup getAllHttpAddresses();

    /**
     * <p>Returns the metrics for all redundant providers registered with
     * {@link #registerSynchronizedStateProvider(AbstractSynchronizedStateProvider)}. Metrics are returned as
     * a map of provider ID to a list of metric values.</p>
     *
     * @return the metrics for all redundant providers
     */
    Map<String, List<MetricValue>> getMetrics();

    /**
     * Returns the local address for this gateway.
     *
     * @return the local address
     */
    String getLocalAddress();

    /**
     * Returns the address of the peer for this gateway.
     *
     * @return the peer address.
     */
    ServerId getPeerAddress();

    /**
     * Registers a new provider of state information with the redundancy manager.
     *
     * @param provider the provider to register
     */
    void registerSynchronizedStateProvider(
        AbstractSynchronizedStateProvider<?, ?> provider
    );

    /**
     * Unregisters a previously registered provider.
     *
     * @param id the id of the provider to unregister
     */
    void unregisterSynchronizedStateProvider(String id);
}
