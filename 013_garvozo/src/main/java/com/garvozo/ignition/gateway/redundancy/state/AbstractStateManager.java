/*
 * Tracks this gateway's redundancy state and its link to the peer node, and answers the peer's
 * remote calls over that link. Subclasses supply the role and calculateNewState. refreshState
 * builds a new RedundancyState from them and stores it in currentState. If the state differs, or
 * the refresh is forced, it hands a snapshot of the listeners to a one-thread executor that
 * notifies them and then pushes fresh local NodeInfo to the peer. setPeerAddress and
 * serviceStateChanged drive session setup, teardown and the channel state, while sync calls go to
 * the SynchronizationManager and local config folders travel between nodes as an in-memory zip.
 * start registers the service and stop shuts the dispatcher and unregisters everything.
 */
package com.garvozo.ignition.gateway.redundancy.state;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.messages.RedundancyMessage;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.redundancy.RedundancyManagerImpl;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RegistrationResult;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RestoreInfo;
import com.garvozo.ignition.gateway.redundancy.services.GatewayRedundancyService;
import com.garvozo.ignition.gateway.redundancy.state.sync.ProviderManifest;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ChannelState;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.BackupRoutes;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;
import com.garvozo.metro.impl.queues.StandardQueue;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.event.EventListenerList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.LogManager;
import org.eclipse.jetty.http.HttpScheme;
import org.jspecify.annotations.Nullable;

/**
 * <p> Handles monitoring of redundancy state for the gateway. Implementations specialize behavior based on
 * the role the node performs in the redundancy system.
 */
@SuppressWarnings("UnstableApiUsage")
public abstract class AbstractStateManager implements StateManager, ServiceStateListener, GatewayRedundancyService {

    protected static final int SYNC_WAIT_TIME_MS = 2 * 60 * 1000;// only wait initially for 2 minutes
    public static final String REDUNDANCY_GAN_SEND_METER = "redundancy.gan.sendMeter";
    public static final String REDUNDANCY_GAN_RECV_METER = "redundancy.gan.recvMeter";

    public static final String PLATFORM_INCOMPATIBLE = "Incompatible software version";
    public static final String MODULES_INCOMPATIBLE = "Incompatible modules";
    public static final String EDITION_INCOMPATIBLE = "Incompatible platform editions";

    /**
     * Resolves to "service_GatewayRedundancyService"; applySyncTimeoutToQueue uses it to find the
     * queue on the peer's server connection.
     */
    protected static final String REDUNDANCY_GAN_QUEUE = "service_" + GatewayRedundancyService.class.getSimpleName();
    /**
     * Buffer size for both zip copy loops, addFile when writing and extractZipFile when reading.
     */
    protected static final int ZIP_CHUNK = 4096;
    protected static final String BASE_LOG_NAME = "Redundancy.StateMonitoring";
    /**
     * Used by addFolder to give a target path its trailing slash before file names are appended.
     */
    private static final String APPEND_PATH = "%s/";


    protected GatewayContext context;
    protected RedundancyManagerImpl redundancyManager;
    protected LoggerEx log;
    protected RedundancySettings settings;

    /**
     * Swing EventListenerList keeps listeners as a flat array of (class, listener) pairs, which is
     * why the notify loops step by two.
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Volatile because getCurrentState reads it without the lock, while refreshState replaces it
     * under the lock.
     */
    protected volatile RedundancyState currentState;
    /**
     * Time the node last moved into the Active level; generateLocalNodeInfo reports it as the
     * active time while the state stays Active.
     */
    protected volatile long activeStartTime = 0;
    protected long lastActivity = 0;
    /**
     * Guarded by this; changes only through setChannelState so that every change also refreshes
     * the state.
     */
    protected ChannelState state = ChannelState.UNSURE;
    protected NodeInfo peerInfo = null;
    /**
     * Last NodeInfo passed to updateThisNodeInfo, kept so an unchanged info is not sent to the
     * peer again.
     */
    protected NodeInfo myInfo = null;
    protected boolean isShutdown = false;
    private ProjectState projState = ProjectState.Unknown;
    protected SynchronizationManager syncMgr;
    /**
     * Absolute time in milliseconds until which the node waits for a peer at startup; 0 means the
     * wait is over, so hasJoinWaitExpired returns true.
     */
    protected long joinWaitExpiration = 0L;
    /**
     * Registered on the web server event bus in the constructor and unregistered in stop.
     */
    private final WebServerChangeListener webServerListener = new WebServerChangeListener();

    private ServerId peerId;
    private Service<GatewayRedundancyService> peerService = null;
    private UUID sessionId = null;
    /**
     * Single-thread executor with an unbounded queue, so state events reach listeners one at a
     * time and in the order refreshState submitted them.
     */
    private final ThreadPoolExecutor dispatchExecutor;


    /**
     * Fails with IllegalArgumentException on null settings, but only after context,
     * redundancyManager and syncMgr have been assigned.
     */
    public AbstractStateManager(GatewayContext context, SynchronizationManager syncMgr, RedundancySettings settings) {
        this.context = context;
        this.redundancyManager = (RedundancyManagerImpl) context.getRedundancyManager();
        this.syncMgr = syncMgr;
        if (settings == null) {
            throw new IllegalArgumentException("Settings cannot be null.");
        }
        this.settings = settings;
        this.dispatchExecutor = new ThreadPoolExecutor(
            1, 1, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new ThreadFactoryBuilder()
                .setNameFormat("redundancy-dispatch-%d")
                .setDaemon(true)
                .build()
        );
        // Lets the lone dispatch thread exit after one idle second; a later submit starts a new
        // daemon thread.
        this.dispatchExecutor.allowCoreThreadTimeOut(true);

        LogManager.getLogger(BASE_LOG_NAME);
        log = LoggerEx.newBuilder()
                .eventSystem("redundancy")
                .mdcContext("redundant-provider", "system")
                .build(getLoggerName());

        // Seeds the startup join wait from the settings; start resets it from its own call time
        // and schedules clearWaitTime.
        joinWaitExpiration = System.currentTimeMillis() + settings.getStartupJoinWaitTime();
        // Runs getRole and calculateNewState from the base constructor, before any subclass
        // constructor body, so overrides must not rely on subclass fields being set yet.
        refreshState(false);

        ((WebResourceManagerImpl) context.getWebResourceManager())
            .getWebServerManager()
            .getEventBus()
            .register(webServerListener);
    }

    public GatewayContext getContext() {
        return context;
    }

    /**
     * Hands the task to the gateway execution manager to run once, so callers such as
     * serviceStateChanged and updateThisNodeInfo do not block on network work.
     */
    protected void runAsync(Runnable r) {
        this.getContext().getExecutionManager().executeOnce(r);
    }

    @Override
    public UUID getSessionId() {
        synchronized (this) {
            return sessionId;
        }
    }

    /**
     * The session id is read and written under the instance lock, so getSessionId sees the latest
     * value from any thread.
     */
    protected void setSessionId(UUID session) {
        synchronized (this) {
            this.sessionId = session;
        }
    }

    @Override
    public synchronized @Nullable ServerId getPeerAddress() {
        return this.peerId;
    }

    /**
     * Drops the state listener from the old peer service before looking up the new one, so a stale
     * service can no longer trigger session setup or teardown. A null address leaves peerService
     * null, and that null is still passed to the sync manager.
     */
    public synchronized void setPeerAddress(ServerId peerAddress) {
        getLogger().infof("Peer address changed to '%s'", peerAddress);
        peerId = peerAddress;
        if (this.peerService != null) {
            this.peerService.removeStateChangeListener(this);
            peerService = null;
        }
        if (peerId != null) {
            peerService = getContext().getGatewayNetworkManager().getServiceManager()
                    .getService(getPeerAddress(), GatewayRedundancyService.class);
            peerService.addStateChangeListener(this);

            applySyncTimeoutToQueue();
        }

        this.syncMgr.setRemoteService(peerService);
    }

    /**
     * Converts the configured seconds to milliseconds for both queue timeouts; for example a sync
     * timeout of 30 seconds sets both properties to "30000". Nothing happens if the peer has no
     * such queue or it is not a StandardQueue.
     */
    private void applySyncTimeoutToQueue() {
        context.getGatewayNetworkManager().getServer(peerId)
                .getQueue(REDUNDANCY_GAN_QUEUE).ifPresent(queue -> {
                    if (queue instanceof StandardQueue sq) {
                        // Apply the configured sync timeout to the queue's task send and task timeouts.
                        var props = new Properties();
                        props.put("tasksendtimeout", String.valueOf(settings.getSyncTimeoutSecs() * 1000));
                        props.put("tasktimeout", String.valueOf(settings.getSyncTimeoutSecs() * 1000));
                        sq.applyPropertyChange(props);
                    }
                });
    }

    /**
     * Reads peerService without the lock; false while no peer address is set.
     */
    protected boolean isServiceAvailable() {
        return peerService != null && peerService.getState() == ServiceState.Available;
    }

    /**
     * Only meaningful after setPeerAddress has set a peer service; getChecked raises
     * ServiceUnavailableException when the service cannot be reached.
     */
    protected GatewayRedundancyService getService() throws ServiceUnavailableException {
        return peerService.getChecked();
    }

    @Override
    public void serviceStateChanged(ServiceState state) {
        getLogger().debugf("Redundancy service state changed to '%s'", state);
        if (state == ServiceState.Available) {
            getLogger().infof("Scheduling session initialization...");
            // schedule initializing the session
            runAsync(this::initializeSession);

        } else {
            var webResourceManager = (WebResourceManagerImpl) context.getWebResourceManager();
            // Skips teardown when the channel is already DISCONNECTED or the web server is not
            // started, so repeated unavailable events do not destroy the session twice.
            if (getChannelState() != ChannelState.DISCONNECTED && webResourceManager.isServerStarted()) {
                runAsync(this::destroySession);
            } else {
                getLogger().debug("Channel state was previously disconnected, will not call destroySession() again");
            }
        }
    }

    /**
     * Empty hook; without an override, an Available peer service starts no session.
     */
    protected void initializeSession() {
    }

    /**
     * Clears the session first so retrieveSessionId and isConnectionEstablished report no
     * connection. The DISCONNECTED state then refreshes the state and notifies connection
     * listeners, and the sync manager is told about the lost connection last, on another task.
     */
    protected void destroySession() {
        getLogger().infof("Destroying session.");
        synchronized (this) {
            sessionId = null;
        }
        setChannelState(ChannelState.DISCONNECTED);

        runAsync(this::onConnectionLost);
    }

    /**
     * Counts INCOMPATIBLE as established as well as CONNECTED: the peer service must be available
     * and a session id present in both cases.
     */
    public boolean isConnectionEstablished() {
        var channelState = getChannelState();
        return isServiceAvailable() &&
                (ChannelState.CONNECTED == channelState ||
                        ChannelState.INCOMPATIBLE == channelState)
                && getSessionId() != null;
    }

    /**
     * Hook that marks the sync manager connected; subclasses that override it are expected to keep
     * this behaviour.
     */
    protected void onConnectionEstablished() {
        this.syncMgr.setConnected(true);
    }

    protected void onConnectionLost() {
        this.syncMgr.setConnected(false);
    }

    @Override
    public void forceFullPulls() {
        getLogger().info("Forcing all peer redundant providers to run full pulls against this gateway.");
        syncMgr.forceFullPulls();
    }

    @Override
    public void appendMetrics(Map<String, List<MetricValue>> metrics) {
        this.syncMgr.appendMetrics(metrics);
    }

    @Override
    public SynchronizationManager getSynchronizationManager() {
        return this.syncMgr;
    }

    /**
     * @return the role this node is performing in the redundancy system
     */
    protected abstract NodeRole getRole();

    /**
     * Subclasses may return a more specific name; it is read in the constructor when the logger is
     * built.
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

    @Override
    public void updateSettings(RedundancySettings settings) {
        this.settings = settings;
        if (peerId != null) {
            applySyncTimeoutToQueue();
        }
        refreshState(false);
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
     * Runs on the dispatch thread with the listener array taken when the event was created, so
     * listeners added later miss this event. Walks the pairs from the end in steps of two and
     * isolates each listener's exception. Afterwards it regenerates local node info, which reads
     * currentState and may already see a newer state than the one delivered.
     */
    protected void notifyCurrentStateChanged(RedundancyState state, Object[] snapshotListeners) {
        for (int i = snapshotListeners.length - 2; i >= 0; i -= 2) {
            if (snapshotListeners[i] == RedundancyStateListener.class) {
                try {
                    ((RedundancyStateListener) snapshotListeners[i + 1]).redundancyStateChanged(state);
                } catch (Exception ex) {
                    getLogger().error("Error notifying cluster state listener.", ex);
                }
            }
        }
        updateThisNodeInfo(this.generateLocalNodeInfo());
    }

    /**
     * Reads the connection status once and delivers it to every registered state listener on the
     * calling thread, logging any listener exception instead of passing it on.
     */
    protected void notifyConnectionStateChanged() {
        var status = getPeerConnectionStatus();
        var listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == RedundancyStateListener.class) {
                try {
                    ((RedundancyStateListener) listeners[i + 1]).redundancyConnStatusChanged(status);
                } catch (Exception ex) {
                    getLogger().error("Error notifying cluster connection state listener.", ex);
                }
            }
        }
    }

    @Override
    public void updatePeerInfo(NodeInfo info) {
        // Compares with TypeUtilities.equals so a null on either side is handled; identical info
        // neither logs nor triggers a refresh.
        if (!TypeUtilities.equals(peerInfo, info)) {
            peerInfo = info;
            if (info != null) {
                getLogger().info("Peer node information has been updated: " + info);
                // Called only for non-null info, which verifyActiveMode needs since it reads
                // peerInfo.
                verifyActiveMode();
            }
            refreshState(false);
        }
    }

    protected boolean hasJoinWaitExpired() {
        return System.currentTimeMillis() > joinWaitExpiration;
    }

    @Override
    public RedundancyState getCurrentState() {
        return currentState;
    }

    /**
     * The whole method holds the lock, so the state change and the refresh it triggers are atomic
     * with respect to other callers.
     */
    public synchronized void setChannelState(ChannelState newState) {
        if (this.state != newState) {
            this.state = newState;
            refreshState(false);
            // Listeners hear about connection changes only for CONNECTED and DISCONNECTED; moving
            // to UNSURE or INCOMPATIBLE refreshes the state silently.
            if (newState == ChannelState.CONNECTED || newState == ChannelState.DISCONNECTED) {
                notifyConnectionStateChanged();
            }
        }
    }

    /**
     * Synchronized so that comparing with currentState, recording activeStartTime and replacing
     * currentState happen as one step. Listener calls are queued on the dispatcher instead of
     * running here, so listeners never run while this lock is held.
     */
    protected synchronized void refreshState(boolean forceEvent) {

        var newState = new RedundancyState(getRole());

        calculateNewState(newState);

        // A forced refresh publishes even an unchanged state, but only an unforced change is
        // written as an info-level event.
        if (forceEvent || !newState.equals(currentState)) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Refreshing redundant state (forced=%s). Previous state: [%s]. New state: [%s]",
                        forceEvent, currentState, newState));
            }
            if (!forceEvent) {
                getLogger().infoEvent("Redundancy state changed: {}", newState);
            }

            // Stamps the start time only on entering Active. For example null or Backup followed
            // by Active records the current time, while Active followed by Active with other
            // fields changed keeps the earlier time.
            if ((currentState == null || currentState.getActivityLevel() != ActivityLevel.Active) &&
                    newState.getActivityLevel() == ActivityLevel.Active) {
                activeStartTime = System.currentTimeMillis();
            }

            currentState = newState;

            // Takes the listener array now so the event goes to the listeners registered at the
            // moment of the change.
            Object[] snapshotListeners = listenerList.getListenerList();
            var event = newState;
            // ignore events once the state manager has shut down
            if (isShutdown || dispatchExecutor.isShutdown()) {
                getLogger().debug("Skipping state notification dispatch; StateManager is shutting down.");
            } else {
                dispatchExecutor.submit(() -> notifyCurrentStateChanged(event, snapshotListeners));
            }
        }
    }

    /**
     * Precondition: peerInfo must be set; updatePeerInfo calls this only after storing non-null
     * info. A missing local active mode compares as the empty string.
     */
    public void verifyActiveMode() {
        if (null != context.getConfigurationManager()) {
            String activeMode = context.getConfigurationManager().getActiveMode().orElse("");
            if (!activeMode.equals(peerInfo.getActiveMode())) {
                getLogger().warnf("Active deployment mode differs from peer node! Local active mode: '%s', Peer active mode: '%s'",
                        activeMode, peerInfo.getActiveMode());
            }
        }
    }

    protected abstract void calculateNewState(RedundancyState redundancyState);

    @Override
    public void start() {
        context.getGatewayNetworkManager().getServiceManager().registerService(GatewayRedundancyService.class, this);
        initWaitTime(getSettings().getStartupJoinWaitTime());
        refreshState(true);
    }

    /**
     * A wait of zero or less changes nothing, so joinWaitExpiration keeps the constructor's value
     * of now plus that wait, which has already passed. For 30000 ms the expiry becomes now plus
     * 30000 and clearWaitTime runs once after that delay.
     */
    protected void initWaitTime(int timeMS) {
        if (timeMS > 0) {
            joinWaitExpiration = System.currentTimeMillis() + timeMS;
            getContext().getExecutionManager().executeOnce(this::clearWaitTime, timeMS);
        }
    }

    /**
     * Zeroing the expiry makes hasJoinWaitExpired true, and the refresh lets calculateNewState act
     * on it.
     */
    protected void clearWaitTime() {
        getLogger().info("Sync wait time has expired, will refresh system state.");
        joinWaitExpiration = 0L;
        refreshState(false);
    }

    @Override
    public void stop() {
        isShutdown = true;
        dispatchExecutor.shutdown();
        try {
            if (!dispatchExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                getLogger().warn("Redundancy dispatch executor did not terminate within 5 seconds");
                dispatchExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            getLogger().warn("Interrupted while waiting for redundancy dispatch executor to terminate", e);
            dispatchExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        ((WebResourceManagerImpl) context.getWebResourceManager())
                .getWebServerManager()
                .getEventBus()
                .unregister(webServerListener);
        context.getGatewayNetworkManager().getServiceManager().unregisterService(GatewayRedundancyService.class);
    }

    /**
     * Uses the explicit public address only when autodetect is off and address, HTTP port and
     * HTTPS port are all set. With forced secure redirect that gives one HTTPS URL on the HTTPS
     * port, otherwise one URL with both ports. A missing value, or a NumberFormatException from
     * the config, leaves the list empty, logs a warning and falls back to autodetect with the
     * redundancy manager's local address and the web resource manager's ports.
     */
    protected NodeInfo generateLocalNodeInfo() {

        List<HttpURL> list = null;
        WebServerConfig webServerConfig = ((WebResourceManagerImpl) context.getWebResourceManager())
            .getWebServerManager()
            .getConfig();

        boolean autodetectHttp = webServerConfig.isAutoDetectPublicAddress();
        if (!autodetectHttp) {
            try {
                String address = webServerConfig.getPublicAddress().orElse(null);
                Integer httpPort = webServerConfig.getPublicHttpPort().orElse(null);
                Integer httpsPort = webServerConfig.getPublicHttpsPort().orElse(null);
                if (address != null && httpPort != null && httpsPort != null) {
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

        String address = context.getRedundancyManager().getLocalAddress();

        if (autodetectHttp) {
            list = new ArrayList<>(1);
            list.add(new HttpURL(
                    address,
                    context.getWebResourceManager().getHttpPort(),
                    context.getWebResourceManager().getHttpsPort()));
        }

        // Node address is always the redundancy manager's local address, even when the HTTP list
        // comes from the explicit public address.
        var node = new NodeInfo();
        node.setAddress(address);
        node.setHttpAddresses(list);

        if (null == context.getConfigurationManager()) {
            node.setActiveMode("");
        } else {
            node.setActiveMode(context.getConfigurationManager().getActiveMode().orElse(""));
        }
        node.setVersion(BundleUtil.get().getPlatformVersion());
        node.setEdition(PlatformEdition.get());
        // Activity level, active time and project state stay unset until a first state exists; the
        // active time is 0 unless the level is Active.
        RedundancyState rs = getCurrentState();
        if (rs != null) {
            node.setActivityLevel(rs.getActivityLevel());
            node.setActiveTime(rs.getActivityLevel() == ActivityLevel.Active ? activeStartTime : 0);
            node.setProjectState(rs.getProjState());
        }
        // The module hash is left unset when no module manager is available.
        if (context.getModuleManager() != null) {
            long moduleHash = context.getModuleManager().getVersionHash(7).getHash();
            node.setModuleHash(moduleHash);
        }
        return node;
    }

    @Override
    public NodeInfo getNodeInfo() {
        return generateLocalNodeInfo();
    }

    protected NodeInfo getThisNodeInfo() {
        synchronized (this) {
            return myInfo;
        }
    }

    /**
     * Compare and store happen under the lock, but the send runs later on another task, so the
     * lock is not held during network calls. Info equal to the stored info sends nothing.
     */
    public void updateThisNodeInfo(NodeInfo nodeInfo) {
        boolean sendUpdate = false;
        synchronized (this) {
            if (this.myInfo == null || !this.myInfo.equals(nodeInfo)) {
                this.myInfo = nodeInfo;
                sendUpdate = true;
            }
        }

        if (sendUpdate) {
            runAsync(this::sendInfoToPeer);
        }
    }

    /**
     * Sends a freshly generated NodeInfo rather than the stored myInfo, with the current session
     * id; when the peer is unavailable nothing is sent and nothing is retried. Send errors are
     * logged only.
     */
    protected void sendInfoToPeer() {
        if (isServiceAvailable()) {
            try {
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

    public synchronized ChannelState getChannelState() {
        return state;
    }

    public ProjectState getProjectState() {
        synchronized (this) {
            return this.projState;
        }
    }

    /**
     * Refreshes even when the value is unchanged; the equality check in refreshState keeps that
     * from raising an event.
     */
    public void setProjectState(ProjectState projectState) {
        synchronized (this) {
            if (projState != projectState) {
                getLogger().debugf("Project state changed from '%s' to '%s'", this.projState, projectState);
                this.projState = projectState;
            }
        }
        refreshState(false);
    }

    @Override
    public void synchronize(ProviderManifest manifest, String syncId) {
        this.syncMgr.synchronize(manifest, syncId);
    }

    /**
     * Any exception from the sync manager is logged and returned to the caller as an error State
     * carrying its message, instead of being thrown.
     */
    @Override
    public State<?> pullFull(String providerId, RedundancySnapshot snapshot, String syncId) {
        try {
            return this.syncMgr.pullFull(providerId, snapshot, syncId);
        } catch (Exception e) {
            getLogger().error("[%s] pullFull call threw error.".formatted(providerId), e);
            return State.error(e.getMessage());
        }
    }

    @Override
    public State<?> pullPartial(String providerId, VersionToken version, RedundancySnapshot snapshot, String syncId) {
        try {
            return this.syncMgr.pullPartial(providerId, version, snapshot, syncId);
        } catch (Exception e) {
            getLogger().error("[%s] pullPartial call threw error.".formatted(providerId), e);
            return State.error(e.getMessage());
        }
    }

    @Override
    public RegistrationResult registerPeerNode(ServerId id, NodeInfo info) {
        throw new UnsupportedOperationException("Not supported on this node.");
    }

    @Override
    public void updatePeerInformation(UUID session, NodeInfo newInfo) {
        NodeInfo thePeerInfo = getPeerInfo();

        if (thePeerInfo != null &&
                (newInfo.getActivityLevel() != thePeerInfo.getActivityLevel()
                        || newInfo.getProjectState() != thePeerInfo.getProjectState()
                        || !Objects.equals(newInfo.getHttpAddresses(), thePeerInfo.getHttpAddresses()))) {
            NodeInfo clone = new NodeInfo(thePeerInfo);
            clone.setActivityLevel(newInfo.getActivityLevel());
            clone.setProjectState(newInfo.getProjectState());
            clone.setHttpAddresses(newInfo.getHttpAddresses());
            clone.setActiveMode(newInfo.getActiveMode());
            clone.setEdition(newInfo.getEdition());
            updatePeerInfo(clone);
            notifyConnectionStateChanged();
        }
        refreshState(false);
    }

    @Override
    public void streamGwbk(String localGwbkPath, RestoreInfo msg, String gwbkCrc) throws Exception {
        throw new UnsupportedOperationException("Not supported on this node.");
    }

    @Override
    public UUID retrieveSessionId() {
        return isConnectionEstablished() ? getSessionId() : null;
    }

    @Override
    public void requestModules(String localManifest) {
        throw new NotImplementedException("Not implemented by default");
    }

    @Override
    public void deliverModules(
            String zipFilePath,
            String toUninstallJson,
            List<String> toEnable,
            List<String> toDisable,
            String certificatesJson,
            String eulasJson) {
        throw new NotImplementedException("Not implemented by default");
    }

    @Override
    public void handleOneShotMessage(String protocol, RedundancyMessage message) throws Exception {
        getLogger().debugf("Received one-shot message from peer node. Forwarding message to handler registered under protocol '%s'", protocol);
        // The peer side of postOneShotMessage: the message goes to whatever handler the redundancy
        // manager holds for the protocol.
        redundancyManager.dispatchMessage(protocol, message);
    }

    @Override
    public GatewayNetworkTrustListManagerDiffs requestSyncCertificates(GatewayNetworkTrustListManagerDigestSnapshots certManifest) {
        throw new NotImplementedException("Not implemented by default");
    }

    @Override
    public void requestSyncCertificates(@Nullable TrustListManagerType type) {
        throw new NotImplementedException("Not implemented by default");
    }

    @Override
    public String getModuleLifecyclesJson() {
        return ((ModuleManagerImpl) context.getModuleManager()).getModuleInfoAsJson().toString();
    }

    /**
     * Fails fast with IllegalStateException when the peer service is unavailable; otherwise the
     * peer's handleOneShotMessage runs remotely and its exceptions reach the caller.
     */
    public void postOneShotMessage(String protocol, RedundancyMessage<?> message) throws Exception {
        if (!isServiceAvailable()) {
            throw new IllegalStateException("Service is not available.");
        }
        peerService.get().handleOneShotMessage(protocol, message);
    }

    @Override
    public void reportSyncError(String providerId, String errorMessage) {
        syncMgr.getProviderContainer(providerId)
                .reportLastSyncError(errorMessage);
    }

    @Override
    public void clearSyncError(String providerId) {
        syncMgr.getProviderContainer(providerId)
                .clearLastSyncError();
    }

    private class WebServerChangeListener {

        @Subscribe
        private void onWebServerConfigChange(WebServerManager.ChangeEvent changeEvent) {
            log.infof("received web server config updates. updating this nodes configuration.");
            AbstractStateManager.this.updateThisNodeInfo(AbstractStateManager.this.generateLocalNodeInfo());
            AbstractStateManager.this.notifyConnectionStateChanged();
        }
    }

    @Override
    public byte[] getLocalFiles() throws IOException {
        Path dataDirPath = getContext().getSystemManager().getDataDir().toPath();

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ZipOutputStream zos = new ZipOutputStream(bos)) {

            // Copy local-only data
            Path configLocalPath = dataDirPath.resolve("config/local/");

            if (Files.exists(configLocalPath)) {
                if (!redundancyManager.isMaster()) {
                    addFolder(zos, configLocalPath.toFile(), "config/local-backup/");
                } else {
                    addFolder(zos, configLocalPath.toFile(), "config/local/");
                }
            }

            // Copy local-only resource data
            Path configLocalResPath = dataDirPath.resolve("config/resources/local/");
            if (!redundancyManager.isMaster()) {
                addFolder(zos, configLocalResPath.toFile(), "config/resources/local-backup/");
            } else {
                addFolder(zos, configLocalResPath.toFile(), "config/resources/local/");
            }

            // Returns the buffer while the zip stream is still open; the zip's central directory
            // is written only when try-with-resources closes it.
            bos.flush();
            return bos.toByteArray();
        }
    }

    /**
     * A record's generated equals and hashCode compare arrays by reference, so these overrides
     * compare and hash the byte contents instead.
     */
    private record TempZipFile(String name, byte[] bytes) {
        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            TempZipFile that = (TempZipFile) o;
            return Objects.equals(name, that.name) && Objects.deepEquals(bytes, that.bytes);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, Arrays.hashCode(bytes));
        }

        @Override
        public String toString() {
            return "TempZipFile{" +
                    "name='" + name + '\'' +
                    ", bytes=" + Arrays.toString(bytes) +
                    '}';
        }
    }

    /**
     * Reads until read returns -1, which happens at the end of the current zip entry, not the
     * whole stream. The result holds the entry's full bytes in memory.
     */
    private TempZipFile extractZipFile(ZipEntry zipEntry, ZipInputStream zis) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[ZIP_CHUNK];
        int bytesRead;
        while ((bytesRead = zis.read(buffer)) >= 0) {
            bos.write(buffer, 0, bytesRead);
        }
        return new TempZipFile(zipEntry.getName(), bos.toByteArray());
    }

    @Override
    public void deliverLocalFiles(byte[] bytes) throws IOException {
        getLogger().info("Processing local configuration files from redundant peer.");
        Path dataDirPath = context.getSystemManager().getDataDir().toPath().toAbsolutePath();

        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes));
        List<TempZipFile> configLocalFiles = new ArrayList<>();
        List<TempZipFile> configLocalResFiles = new ArrayList<>();

        ZipEntry nextEntry = zis.getNextEntry();
        while (nextEntry != null) {
            if (!nextEntry.isDirectory()) {
                // Extract local folder files and store in a temp list
                if (nextEntry.getName().startsWith("config/local-backup/")) {
                    configLocalFiles.add(extractZipFile(nextEntry, zis));
                }
                // Extract local resources folder files and store in a temp list
                else if (nextEntry.getName().startsWith("config/resources/local-backup/")) {
                    configLocalResFiles.add(extractZipFile(nextEntry, zis));
                }
            }
            nextEntry = zis.getNextEntry();
        }

        // Save temporized local folder files to local folder
        if (!configLocalFiles.isEmpty()) {
            File configLocal = dataDirPath.resolve("config/local/").toFile();
            FileUtils.deleteDirectory(configLocal);
            Files.createDirectories(configLocal.toPath());
            for (TempZipFile entry : configLocalFiles) {
                // Maps back to the live folder; for example "config/local-backup/a/b.json" becomes
                // "config/local/a/b.json", resolved against the absolute data directory through
                // SecurePathUtils.
                String newName = entry.name().replace("config/local-backup/", "config/local/");
                Path destination = SecurePathUtils.resolvePath(dataDirPath, Path.of(newName));
                // Nested entries need their subfolders, since only the top folder was recreated
                // above.
                if (Files.notExists(destination.getParent())) {
                    Files.createDirectories(destination.getParent());
                }
                try (InputStream is = new ByteArrayInputStream(entry.bytes);
                     FileOutputStream fos = new FileOutputStream(destination.toFile())) {
                    IOUtils.copy(is, fos);
                }
            }
        } else {
            getLogger().info("Delivered files did not contain a populated '/config/local-backup' folder. This folder will not be modified on this gateway.");
        }

        // Save temporized local resource folder files to local resources folder
        if (!configLocalResFiles.isEmpty()) {
            File configResDir = dataDirPath.resolve("config/resources/local/").toFile();
            FileUtils.deleteDirectory(configResDir);
            Files.createDirectories(configResDir.toPath());
            for (TempZipFile entry : configLocalResFiles) {
                String newName = entry.name.replace("config/resources/local-backup/", "config/resources/local/");
                Path destination = SecurePathUtils.resolvePath(dataDirPath, Path.of(newName));
                if (Files.notExists(destination.getParent())) {
                    Files.createDirectories(destination.getParent());
                }
                try (InputStream is = new ByteArrayInputStream(entry.bytes);
                     FileOutputStream fos = new FileOutputStream(destination.toFile())) {
                    IOUtils.copy(is, fos);
                }
            }
        } else {
            getLogger().info("Delivered files did not contain a populated '/config/resources/local-backup' folder. This folder will not be modified on the gateway.");
        }

        // A restart follows only when at least one of the two folders was rewritten.
        if (!configLocalFiles.isEmpty() || !configLocalResFiles.isEmpty()) {
            getLogger().info("Restarting gateway in order to load restored local files.");
            ((IgnitionGateway) context).restart();
        }
    }

    /**
     * Recurses into subfolders and keeps only files accepted by the backup file filter; a missing
     * or unreadable folder lists as null and adds nothing. Empty folders produce no entries. For
     * example folder "x" under "config/local/" recurses with "config/local/x", which gains its
     * slash before the first child's name is appended.
     */
    private static void addFolder(ZipOutputStream zipOut, File sourceDir, String targetPath) throws IOException {
        File[] files = sourceDir.listFiles(BackupRoutes.backupFileFilter);

        if (files != null) {
            for (File f : files) {
                if (!targetPath.endsWith("/")) {
                    targetPath = APPEND_PATH.formatted(targetPath);
                }
                if (f.isDirectory()) {
                    addFolder(zipOut, f, targetPath + f.getName());
                } else {
                    addFile(zipOut, targetPath + f.getName(), f);
                }
            }
        }
    }

    /**
     * Copies the file into the entry in ZIP_CHUNK pieces; a null file gives an empty entry.
     * closeEntry is needed before the next putNextEntry.
     */
    private static void addFile(ZipOutputStream zipOut, String name, File file) throws IOException {
        ZipEntry ze = new ZipEntry(name);
        zipOut.putNextEntry(ze);
        if (file != null) {
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] bytes = new byte[ZIP_CHUNK];
                int bytesRead;
                while ((bytesRead = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, bytesRead);
                }
            }
        }
        zipOut.closeEntry();
    }

    /**
     * Picks which trust list, client or server side, a single-argument requestSyncCertificates
     * call targets; null is allowed there.
     */
    public enum TrustListManagerType {
        CLIENT,
        SERVER
    }

    /**
     * Serializable pair of optional digest snapshots for the client and server trust lists, sent
     * as a certificate manifest; either side may be null and is exposed as an Optional.
     */
    public static class GatewayNetworkTrustListManagerDigestSnapshots implements Serializable {
        private static final long serialVersionUID = 1L;

        private final GatewayNetworkTrustListManager.DigestSnapshot clientDigestSnapshot;
        private final GatewayNetworkTrustListManager.DigestSnapshot serverDigestSnapshot;

        public GatewayNetworkTrustListManagerDigestSnapshots(
                GatewayNetworkTrustListManager.@Nullable DigestSnapshot clientDigestSnapshot,
                GatewayNetworkTrustListManager.@Nullable DigestSnapshot serverDigestSnapshot) {
            this.clientDigestSnapshot = clientDigestSnapshot;
            this.serverDigestSnapshot = serverDigestSnapshot;
        }

        public Optional<GatewayNetworkTrustListManager.DigestSnapshot> getClientDigestSnapshot() {
            return Optional.ofNullable(clientDigestSnapshot);
        }

        public Optional<GatewayNetworkTrustListManager.DigestSnapshot> getServerDigestSnapshot() {
            return Optional.ofNullable(serverDigestSnapshot);
        }
    }

    /**
     * Serializable pair of optional client and server trust list diffs returned for a certificate
     * manifest; a null side means no diff for it and reads as an empty Optional.
     */
    public static class GatewayNetworkTrustListManagerDiffs implements Serializable {
        private static final long serialVersionUID = 1L;

        private final GatewayNetworkTrustListManager.Diff clientDiff;
        private final GatewayNetworkTrustListManager.Diff serverDiff;

        public GatewayNetworkTrustListManagerDiffs(
                GatewayNetworkTrustListManager.@Nullable Diff clientDiff,
                GatewayNetworkTrustListManager.@Nullable Diff serverDiff) {
            this.clientDiff = clientDiff;
            this.serverDiff = serverDiff;
        }

        public Optional<GatewayNetworkTrustListManager.Diff> getClientDiff() {
            return Optional.ofNullable(clientDiff);
        }

        public Optional<GatewayNetworkTrustListManager.Diff> getServerDiff() {
            return Optional.ofNullable(serverDiff);
        }
    }
}
