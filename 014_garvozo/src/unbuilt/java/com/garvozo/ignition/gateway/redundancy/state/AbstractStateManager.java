/*
 * Tracks this gateway's side of a redundant pair and turns channel, peer, project and settings
 * changes into a RedundancyState that listeners and the peer both see. Most changes funnel into
 * refreshState, which asks the subclass to fill a fresh state, compares it with currentState, and
 * on a difference notifies listeners and rebuilds the local NodeInfo. A changed NodeInfo is pushed
 * to the peer asynchronously. Binding a peer address attaches a service listener whose
 * availability starts or destroys the session, and synchronization calls are passed through to the
 * SynchronizationManager. Some fields are guarded by synchronized blocks on this instance.
 */
package com.garvozo.ignition.gateway.redundancy.state;

import com.codahale.metrics.Meter;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.messages.SRMessage;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RegistrationResult;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RestoreInfo;
import com.garvozo.ignition.gateway.redundancy.services.GatewayRedundancyService;
import com.garvozo.ignition.gateway.redundancy.state.sync.ProviderManifest;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.InternalDbSynchronizer;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ChannelState;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.swing.event.EventListenerList;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.LogManager;
import org.eclipse.jetty.http.HttpScheme;

/**
 * This implements the <code>StateManager</code> interface that all redundant
 * implementations should use.
 */
public abstract class AbstractStateManager implements StateManager, ServiceStateListener, GatewayRedundancyService {
    /**
     * Sync wait of 120000 ms, which is two minutes.
     */
    protected static final int SYNC_WAIT_TIME_MS = 120000;

    /**
     * Metric registry names for the gateway area network send and receive meters.
     */
    public static final String REDUNDANCY_GAN_SEND_METER = "redundancy.gan.sendMeter";
    public static final String REDUNDANCY_GAN_RECV_METER = "redundancy.gan.recvMeter";

    /**
     * Reason texts for a peer that cannot pair because of platform or module mismatches.
     */
    public static final String PLATFORM_INCOMPATIBLE = "Incompatible software version";
    public static final String MODULES_INCOMPATIBLE = "Incompatible modules";

    protected static final int ZIP_CHUNK = 4096;

    protected static final String BASE_LOG_NAME = "Redundancy.StateMonitoring";

    protected GatewayContext context;
    protected LoggerEx log;
    protected RedundancySettings settings;

    /**
     * EventListenerList keeps a flat array of (listener class, listener) pairs, which the notify
     * methods walk two entries at a time.
     */
    protected EventListenerList listenerList = new EventListenerList();
    /**
     * Set by refreshState. The constructor already runs refreshState, so it is non-null once
     * construction finishes.
     */
    protected RedundancyState currentState;

    // The last time this node became active.
    protected long activeStartTime = 0;

    /**
     * Timestamp of the last recorded activity.
     */
    protected long lastActivity = 0;

    /**
     * Starts as UNSURE until setChannelState reports a real channel state.
     */
    protected ChannelState state = ChannelState.UNSURE;

    protected NodeInfo peerInfo = null;
    protected NodeInfo myInfo = null;

    /**
     * Set by stop; afterwards disconnect logs at debug instead of warn.
     */
    protected boolean isShutdown = false;
    private ProjectState projState = ProjectState.Unknown;

    protected SynchronizationManager syncMgr;

    protected Meter configUpdateThroughput;

    // time constraints for active states
    protected long joinWaitExpiration = 0;

    /**
     * Runs refreshState, and through it the abstract getRole and updateCurrentState, before any
     * subclass constructor body has run. Those overrides must therefore work with uninitialized
     * subclass fields. A null settings argument is rejected before anything reads it.
     */
    public AbstractStateManager(GatewayContext context, SynchronizationManager syncMgr, RedundancySettings settings) {
        this.context = context;
        this.syncMgr = syncMgr;
        if (settings == null) {
            throw new IllegalArgumentException("Settings cannot be null.");
        }
        this.settings = settings;

        LogManager.getLogger(BASE_LOG_NAME);
        log = LoggerEx.newBuilder().eventSystem("redundancy").build(getLoggerName());

        configUpdateThroughput = context.getMetricRegistry().meter("redundancy.config.updateThroughput");

        // For example, a startup join wait of 30000 ms gives an expiry 30 s from now. Nothing is
        // scheduled here; only start arms clearWaitTime.
        joinWaitExpiration = System.currentTimeMillis() + settings.getStartupJoinWaitTime();
        refreshState(false);

        // Assumes the web resource manager is a WebResourceManagerImpl; any other implementation
        // throws ClassCastException. The subscriber refreshes node info whenever the web server
        // configuration changes.
        final WebServerManager webServerManager = ((WebResourceManagerImpl) context.getWebResourceManager()).getWebServerManager();
        webServerManager.getEventBus().register(new WebServerChangeListener());
    }

    public GatewayContext getContext() {
        return context;
    }

    /**
     * Hands the task to the execution manager to run once, so the caller's thread and any locks it
     * holds are not used.
     */
    protected void runAsync(Runnable r) {
        getContext().getExecutionManager().executeOnce(r);
    }


    // ========================= Redundancy Service ============================
    private UUID sessionId = null;

    @Override
    public UUID getSessionId() {
        return sessionId;
    }

    protected void setSessionId(UUID session) {
        sessionId = session;
    }


    // ======================== Peer Service Connection ========================
    private ServerId peerId;
    private Service<GatewayRedundancyService> peerService = null;


    @Override
    @Nullable
    public synchronized ServerId getPeerAddress() {
        return peerId;
    }

    /**
     * The listener is removed from the old service before the new one is looked up, so a stale
     * service can no longer trigger session changes. A null address leaves no service, and the
     * SynchronizationManager is then given null as its remote.
     */
    public synchronized void setPeerAddress(ServerId peerAddress) {
        getLogger().infof("Peer address changed to '%s'", peerAddress);

        peerId = peerAddress;

        if (peerService != null) {
            peerService.removeStateChangeListener(this);
            peerService = null;
        }

        if (peerId != null) {
            // getPeerAddress is also synchronized; the call re-enters the lock already held.
            peerService = getContext().getGatewayAreaNetworkManager().getServiceManager().getService(getPeerAddress(), GatewayRedundancyService.class);
            peerService.addStateChangeListener(this);
        }

        syncMgr.setRemoteService(peerService);
    }


    /**
     * Needs both a bound service and the Available state, so a null address or a lost peer both
     * read as unavailable.
     */
    protected boolean isServiceAvailable() {
        return peerService != null && peerService.getState() == ServiceState.Available;
    }

    /**
     * Needs a bound peerService, otherwise this throws NullPointerException. sendInfoToPeer checks
     * isServiceAvailable before calling it.
     */
    protected GatewayRedundancyService getService() throws ServiceUnavailableException {
        return peerService.getChecked();
    }

    /**
     * Any state other than Available destroys the session. Both paths run asynchronously, so the
     * service's notifying thread is not blocked.
     */
    @Override
    public void serviceStateChanged(ServiceState state) {
        getLogger().debugf("Redundancy service state changed to '%s'", state);

        if (state == ServiceState.Available) {
            getLogger().infof("Scheduling session initialization...");

            runAsync(this::initializeSession);
        } else {
            getLogger().infof("Destroying session.");

            runAsync(this::destroySession);
        }
    }

    /**
     * Does nothing by default, so sessionId stays null unless a subclass assigns it through
     * setSessionId.
     */
    protected void initializeSession() {
    }

    /**
     * Clearing the session first makes isConnectionEstablished false before listeners react.
     * Setting DISCONNECTED refreshes state and fires connection listeners, but only if the channel
     * was not already DISCONNECTED.
     */
    protected void destroySession() {
        sessionId = null;
        setChannelState(ChannelState.DISCONNECTED);

        runAsync(this::onConnectionLost);
    }


    /**
     * All three must hold: an available service, a CONNECTED channel, and a non-null session.
     */
    public boolean isConnectionEstablished() {
        return isServiceAvailable() && getChannelState() == ChannelState.CONNECTED && sessionId != null;
    }

    protected void onConnectionEstablished() {
        syncMgr.setConnected(true);
    }

    protected void onConnectionLost() {
        syncMgr.setConnected(false);
    }


    // ================================== State ================================
    protected InternalDbSynchronizer getInternalDbSync() {
        // Requires a provider registered under "internaldb"; the callers below dereference the
        // result straight away.
        return (InternalDbSynchronizer) syncMgr.getProvider("internaldb");
    }

    @Override
    public void forceConfigurationSync() {
        getLogger().info("Initiating a forced configuration re-sync.");
        getInternalDbSync().forceConfigurationSync();
    }

    @Override
    public void queueUpdateTask(SRMessage msg) {
        getInternalDbSync().queueUpdateTask(msg);
    }

    @Override
    public void appendMetrics(List<MetricValue> metrics) {
        syncMgr.appendMetrics(metrics);
    }

    @Override
    public SynchronizationManager getSynchronizationManager() {
        return syncMgr;
    }

    /**
     * Seeds every RedundancyState that refreshState builds.
     */
    protected abstract NodeRole getRole();

    /**
     * Called from the constructor, so an override must not rely on subclass fields.
     */
    protected String getLoggerName() {
        return BASE_LOG_NAME;
    }

    protected LoggerEx getLogger() {
        return log;
    }

    public RedundancySettings getSettings() {
        return settings;
    }

    /**
     * Replaces the settings and recomputes state; the join wait expiry is not recalculated.
     */
    @Override
    public void updateSettings(RedundancySettings settings) {
        this.settings = settings;
        refreshState(false);
    }

    @Override
    public long getActiveStartTime() {
        return activeStartTime;
    }

    @Override
    public void addRedundancyStateListener(RedundancyStateListener l) {
        listenerList.add(RedundancyStateListener.class, l);
    }

    @Override
    public void removeRedundancyStateListener(RedundancyStateListener l) {
        listenerList.remove(RedundancyStateListener.class, l);
    }

    /**
     * Walks the pairs from the end. With two listeners the array length is 4, so i goes 2 then 0,
     * and the last one added is told first. A failing listener is logged and the rest still run.
     * The closing call rebuilds NodeInfo so the peer sees the new activity level.
     */
    protected void notifyCurrentStateChanged() {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == RedundancyStateListener.class) {
                try {
                    ((RedundancyStateListener) listeners[i + 1]).redundancyStateChanged(currentState);
                } catch (Exception ex) {
                    getLogger().error("Error notifying cluster state listener.", ex);
                }
            }
        }

        updateThisNodeInfo(generateLocalNodeInfo());
    }

    protected void notifyConnectionStateChanged() {
        // Computed once, so every listener receives the same status value.
        final ClusterPeerConnectionStatus status = getPeerConnectionStatus();

        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == RedundancyStateListener.class) {
                try {
                    ((RedundancyStateListener)listeners[i+1]).redundancyConnStatusChanged(status);
                } catch (Exception ex) {
                    getLogger().error("Error notifying cluster connection state listener.", ex);
                }
            }
        }
    }

    @Override
    public void updatePeerInfo(NodeInfo info) {
        // Refreshes state only when the peer info actually differs, so repeating the same info has
        // no effect.
        if (!TypeUtilities.equals(peerInfo, info)) {
            peerInfo = info;
            if (info != null) {
                getLogger().info("Peer node information has been updated: " + info.toString());
            }
            refreshState(false);
        }
    }

    /**
     * Strictly greater than. After clearWaitTime sets the expiry to 0, this is true for any
     * current time.
     */
    protected boolean hasJoinWaitExpired() {
        return System.currentTimeMillis() > joinWaitExpiration;
    }

    @Override
    public RedundancyState getCurrentState() {
        return currentState;
    }

    /**
     * Refreshes and notifies only on a real change. Only CONNECTED and DISCONNECTED reach
     * connection listeners; a move to UNSURE refreshes state only.
     */
    public synchronized void setChannelState(ChannelState newState) {
        if (state != newState) {
            state = newState;
            refreshState(false);

            // Notify connection state changed
            if (newState == ChannelState.CONNECTED || newState == ChannelState.DISCONNECTED) {
                notifyConnectionStateChanged();
            }
        }
    }

    /**
     * Builds a new state from the role, lets the subclass fill it, then publishes it only if it
     * differs or forceEvent is set. A forced refresh skips the "state changed" info event but
     * still notifies. activeStartTime is set only on entry into Active: Backup to Active stamps
     * the time, while a forced Active to Active does not.
     */
    protected void refreshState(boolean forceEvent) {
        RedundancyState newState = new RedundancyState(getRole());

        updateCurrentState(newState);

        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("Refreshing redundant state (forced=%s). Current state: [%s]", forceEvent, newState));
        }

        if (forceEvent || !newState.equals(currentState)) {
            if (!forceEvent) {
                getLogger().infoEvent("Redundancy state changed: {}", newState);
            }

            // if there is no current state or it isn't active, and the new one is, then we are starting activity.
            if ((currentState == null || currentState.getActivityLevel() != ActivityLevel.Active)
                    && newState.getActivityLevel() == ActivityLevel.Active) {
                activeStartTime = System.currentTimeMillis();
            }

            // Assigned before notifying, so listeners and generateLocalNodeInfo read the new
            // state.
            currentState = newState;
            notifyCurrentStateChanged();
        }
    }

    protected abstract void updateCurrentState(RedundancyState newState);

    /**
     * Registers the redundancy service, starts the join wait time and refreshes the state.
     */
    @Override
    public void start() {
        // Makes this instance reachable by the peer over the gateway area network.
        context.getGatewayAreaNetworkManager().getServiceManager().registerService(GatewayRedundancyService.class, this);

        // Restarts the join wait from start time, overriding the expiry computed in the
        // constructor.
        initWaitTime(getSettings().getStartupJoinWaitTime());
        // Forced, so listeners get an event even if the state has not changed since construction.
        refreshState(true);
    }

    /**
     * Initialize the "join wait" time, after which the system state is refreshed.
     *
     * @param timeMS the wait time, in millis.
     */
    protected void initWaitTime(final int timeMS) {
        // A zero or negative time leaves the current expiry as it is and schedules nothing.
        if (timeMS > 0) {
            int waitTime = timeMS;
            joinWaitExpiration = System.currentTimeMillis() + waitTime;

            // clearWaitTime runs once after waitTime ms and triggers a refresh when the wait ends.
            getContext().getExecutionManager().executeOnce(this::clearWaitTime, waitTime);
        }
    }

    protected void clearWaitTime() {
        getLogger().debug("Sync wait time has expired, will refresh system state.");
        joinWaitExpiration = 0;
        refreshState(false);
    }

    /**
     * Marks this manager as shut down and unregisters the redundancy service.
     */
    @Override
    public void stop() {
        isShutdown = true;
        context.getGatewayAreaNetworkManager().getServiceManager().unregisterService(GatewayRedundancyService.class);
    }

    /**
     * Explicit public addresses are used only when autodetect is off and both ports are present.
     * With force-secure redirect the result is a single HTTPS URL. Otherwise one URL carries both
     * ports. An empty or failed explicit list falls back to autodetection, which uses the
     * redundancy local address with the web resource manager's ports.
     */
    protected NodeInfo generateLocalNodeInfo() {
        boolean autodetectHttp;
        List<HttpURL> list = null;
        final WebServerConfig webServerConfig = ((WebResourceManagerImpl) context.getWebResourceManager()).getWebServerManager().getConfig();
        autodetectHttp = webServerConfig.isAutoDetectPublicAddress();

        if (!autodetectHttp) {
            try {
                String address = webServerConfig.getPublicAddress();
                Integer httpPort = webServerConfig.getPublicHttpPort();
                Integer httpsPort = webServerConfig.getPublicHttpsPort();

                // For example, an HTTP port with a null HTTPS port gives an empty list, and the
                // code below then turns autodetect back on.
                if (httpPort != null && httpsPort != null) {
                    if (webServerConfig.isForceSecureRedirect()) {
                        list = List.of(new HttpURL(HttpScheme.HTTPS.toString(), address, httpsPort, null));
                    } else {
                        list = List.of(new HttpURL(address, httpPort, httpsPort));
                    }
                } else {
                    list = Collections.emptyList();
                }
            } catch (NumberFormatException e) {
                list = Collections.emptyList();
            }

            if (list.isEmpty()) {
                log.warn("Autodetect turned off, but no explicit addresses found.");
                autodetectHttp = true;
            }
        }

        // The same address becomes the node address and the host of any autodetected URL.
        String address = context.getRedundancyManager().getLocalAddress();

        if (autodetectHttp) {
            list = new ArrayList<>(1);
            list.add(new HttpURL(address, context.getWebResourceManager().getHttpPort(), context.getWebResourceManager().getHttpsPort()));
        }

        // Holds on every path: a non-empty explicit list is kept, and autodetect always adds one
        // URL.
        assert !list.isEmpty();

        NodeInfo node = new NodeInfo();
        node.setAddress(address);
        node.setHttpAddresses(list);
        node.setVersion(BundleUtil.get().getPlatformVersion());

        RedundancyState rs = getCurrentState();
        // Before any state exists, the activity, active time and project state keep NodeInfo's
        // defaults.
        if (rs != null) {
            node.setActivityLevel(rs.getActivityLevel());
            // Active time is reported only while Active, and is 0 otherwise.
            node.setActiveTime(rs.getActivityLevel() == ActivityLevel.Active ? activeStartTime : 0);
            node.setProjectState(rs.getProjState());
        }

        // The module hash is included only when a module manager is present.
        if (context.getModuleManager() != null) {
            long moduleHash = context.getModuleManager().getVersionHash(1).getHash();
            node.setModuleHash(moduleHash);
        }
        return node;
    }

    /**
     * Looks up the message for reasonKey leniently and only logs it: at debug after stop, at warn
     * otherwise.
     */
    protected void disconnect(String reasonKey, Exception reason) {
        String rtxt = BundleUtil.get().getStringLenient(reasonKey);
        if (isShutdown)
            getLogger().debug(rtxt, reason);
        else
            getLogger().warn(rtxt, reason);
    }

    /**
     * Rebuilds the info on every call instead of returning the cached myInfo.
     */
    @Override
    public NodeInfo getNodeInfo() {
        return generateLocalNodeInfo();
    }

    // ============================ Node Information ===========================
    public long getLastActivity() {
        return lastActivity;
    }

    protected void touchLastActivity() {
        synchronized (this) {
            lastActivity = System.currentTimeMillis();
        }
    }

    protected NodeInfo getThisNodeInfo() {
        synchronized (this) {
            return myInfo;
        }
    }

    /**
     * Compares and stores under the lock but sends outside it, asynchronously, and only when the
     * info changed.
     */
    public void updateThisNodeInfo(NodeInfo nodeInfo) {
        boolean sendUpdate = false;

        synchronized (this) {
            if (myInfo == null || !myInfo.equals(nodeInfo)) {
                myInfo = nodeInfo;
                sendUpdate = true;
            }
        }

        if (sendUpdate) {
            runAsync(this::sendInfoToPeer);
        }
    }

    /**
     * Does nothing when the peer service is unavailable, so the peer does not see this update. Any
     * send failure is logged, not thrown.
     */
    protected void sendInfoToPeer() {
        if (isServiceAvailable()) {
            try {
                // Sends freshly generated info, which can be newer than the nodeInfo that
                // triggered this call.
                NodeInfo info = getNodeInfo();

                getService().updatePeerInformation(getSessionId(), info);

                getLogger().debugf("Sent node information to peer: %s", info);
            } catch (Exception e) {
                getLogger().error("Error sending node information to peer.", e);
            }
        }
    }

    @Override
    public NodeInfo getPeerInfo() {
        synchronized (this) {
            return peerInfo;
        }
    }

    /**
     * Get the state of the channel itself, how the system thinks it is doing.
     *
     * @return the state of the underlying channel.
     */
    public synchronized ChannelState getChannelState() {
        return state;
    }

    public ProjectState getProjectState() {
        synchronized (this) {
            return projState;
        }
    }

    /**
     * Refreshes state on every call, even when the value is unchanged, and does so outside the
     * lock.
     */
    public void setProjectState(ProjectState projectState) {
        synchronized (this) {
            if (this.projState != projectState) {
                this.projState = projectState;
                getLogger().debugf("Project state set to '%s'", this.projState);
            }
        }
        refreshState(false);
    }

    /**
     * The three synchronization calls below are passed directly to the SynchronizationManager.
     */
    @Override
    public void synchronize(ProviderManifest manifest) {
        syncMgr.synchronize(manifest);
    }

    @Override
    public State<?> pullFull(String providerId) {
        return syncMgr.pullFull(providerId);
    }

    @Override
    public State<?> pullPartial(String providerId, VersionToken version) {
        return syncMgr.pullPartial(providerId, version);
    }

    /**
     * Nodes of this base type refuse peer registration; subclasses may override this.
     */
    @Override
    public RegistrationResult registerPeerNode(ServerId id, NodeInfo info) {
        throw new UnsupportedOperationException("Not supported on this node.");
    }

    /**
     * Applies only when peer info is already known, and then only if activity level, project state
     * or HTTP addresses differ. In that case just those three fields are copied onto a copy of the
     * current info. newInfo must be non-null whenever peerInfo is set. State is refreshed in every
     * case.
     */
    @Override
    public void updatePeerInformation(UUID session, NodeInfo newInfo) {
        NodeInfo thePeerInfo = getPeerInfo();

        if (thePeerInfo != null &&
                ((newInfo.getActivityLevel() != thePeerInfo.getActivityLevel()) ||
                (newInfo.getProjectState() != thePeerInfo.getProjectState()) ||
                !Objects.equals(newInfo.getHttpAddresses(), thePeerInfo.getHttpAddresses()))) {
            // The peer information is updated as things we care about have changed.
            // We won't update or notify of anything else.

            NodeInfo clone = new NodeInfo(thePeerInfo);
            // Working on a copy keeps the stored peerInfo unchanged until updatePeerInfo, whose
            // equality check then sees the difference and refreshes.
            clone.setActivityLevel(newInfo.getActivityLevel());
            clone.setProjectState(newInfo.getProjectState());
            clone.setHttpAddresses(newInfo.getHttpAddresses());
            updatePeerInfo(clone);

            notifyConnectionStateChanged();
        }

        refreshState(false);
    }

    @Override
    public void streamGwbk(String localGwbkPath, RestoreInfo msg) throws Exception {
        throw new UnsupportedOperationException("Not supported on this node.");
    }

    @Override
    public UUID retrieveSessionId() {
        // Returns null unless the connection is fully established.
        return isConnectionEstablished() ? getSessionId() : null;
    }

    /**
     * These module transfer operations throw unless a subclass implements them.
     */
    @Override
    public void requestModules(String localManifest) {
        throw new NotImplementedException("Not implemented by default");
    }

    @Override
    public void deliverModules(String zipFilePath, String toUninstallJson) {
        throw new NotImplementedException("Not implemented by default");
    }

    /**
     * Guava EventBus subscriber. On a web server config change it rebuilds local node info, which
     * reaches the peer if changed, and tells connection listeners to re-read the status.
     */
    private class WebServerChangeListener {
        @Subscribe
        private void onWebServerConfigChange(WebServerManager.ChangeEvent changeEvent) {
            log.infof("received web server config updates. updating this nodes configuration.");
            updateThisNodeInfo(generateLocalNodeInfo());
            notifyConnectionStateChanged();
        }
    }
}
