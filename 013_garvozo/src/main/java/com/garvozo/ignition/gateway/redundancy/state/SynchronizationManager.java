package com.garvozo.ignition.gateway.redundancy.state;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.model.values.QualityCodeException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.services.GatewayRedundancyService;
import com.garvozo.ignition.gateway.redundancy.state.sync.InternalSyncController;
import com.garvozo.ignition.gateway.redundancy.state.sync.ProviderManifest;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateSynchronizationService;
import com.garvozo.ignition.gateway.redundancy.types.AbstractSynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.RestoreAware;
import com.garvozo.ignition.gateway.redundancy.types.SnapshotStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.SynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.MDC;

/**
 * Responsible for managing the state synchronization of redundant providers.
 * The remote node calls {@link #synchronize} with the version tokens of its providers. For each provider this node
 * then decides whether it pulls full or partial state from the remote, or whether the remote needs to pull from it.<br/><br/>
 * This system will use a common {@link #debounceMS} parameter to collapse multiple update request into a single operation.
 * It is important to be cognizant about the latency introduced by this parameter.<br/><br/>
 *  Synchronization of the state operates in one of two modes: full or partial.
 *  Full Synchronization will cause the party to send its entire state to the other.<br/>
 *  Partial Synchronization will include only state information for elements which are different from what the receiving end knows.<br/>
 *  The biggest complication to this system is that it is bi-directional- that is it allows changes to be made to both the master and the backup.
 *  The actual sequence of operations is dependent on both the state of the remote and the local system,
 *  as well as the details of the {@link VersionToken} provided by the individual synchronized providers.
 */
public class SynchronizationManager implements StateSynchronizationService {
    /**
     * A value for this key will be added to MDC during synchronization operations to aid with correlating the master & backup sides
     * to a single operation.<br/>
     * The value of the context will be a random UUID string value (don't parse it)<br/>
     */
    public static final String MDC_SYNC_ID = "redundancy-sync-id";

    private static final String LOG_ID = "Redundancy.StateMonitoring.SyncManager";
    private final LoggerEx logger = LoggerEx.newBuilder().eventSystem("redundancy")
            .mdcContext(new Object[]{"redundant-provider", "system"})
            .build(LOG_ID);

    protected Map<String, ProviderContainer> providers = new HashMap<>();

    private List<String> providersByImportance = new ArrayList<>();

    /**
     * Tracks provider IDs that currently have a full sync queued or in progress.
     * Used to avoid enqueuing repeated full pulls due to repeated UUID mismatches.
     */
    private final Set<String> providersWithPendingFullSync = new HashSet<>();

    /**
     * The gateway context
     */
    private GatewayContext context;

    /**
     * The remote gateway
     */
    private Service<GatewayRedundancyService> remoteService = null;

    /**
     * Execution service
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private final CollapsingRunnable<SyncRequest> syncRequest;

    /**
     * Requests to synchronize will be rate-limited- a function call will trigger an operation no sooner than
     * the specified delay
     */
    private long debounceMS;

    /**
     * The system timestamp when a sync request was last made. It is possible for this to be far in the past if
     * a sync has not been requested for a long time.
     */
    private long lastSyncTimestamp = -1;

    /**
     * True until the first start() with a gateway context.
     */
    private boolean firstStart = true;

    /**
     * Whether this manager has been started with start(), and not yet stopped with stop()
     */
    private boolean started = false;

    /**
     * Current state
     */
    private ManagerState mgrState = ManagerState.NOT_CONNECTED;

    /**
     * State listener
     */
    private Consumer<ManagerState> stateListener = null;


    /**
     * An enum describing options for snapshot retrieval
     */
    public enum SnapshotMode {
        /**
         * An empty snapshot is created
         */
        EMPTY,
        /**
         * A full snapshot is created
         */
        FULL,
        /**
         * A partial snapshot is created
         */
        PARTIAL
    }

    protected SynchronizationManager() {
        // The collapsing runnable batches every requestSync() made within one debounce window into
        // a single SyncRequest, so the remote sees one synchronize() call per window instead of
        // one per provider change.
        syncRequest = new CollapsingRunnable<>(
                "syncRequest",
                this::schedule,
                SyncRequest::new,
                logger);
    }

    public SynchronizationManager(GatewayContext context) {
        this();
        // The debounce is never below 50 ms, even if the system property is set lower or to zero
        // or a negative value; a configured 20 gives 50, a configured 300 gives 300.
        this.debounceMS = Math.max(SystemProps.REDUNDANCY_SYNC_DEBOUNCE.getValue(), 50);
        this.context = context;
    }

    /**
     * Retrieves the current state of this manager
     *
     * @return the current state
     */
    public synchronized ManagerState getCurrentState() { return this.mgrState; }

    /**
     * @return whether or not this manager has been started with start(), and not yet stopped with stop()
     */
    public boolean isManagerStarted() { return this.started; }

    /**
     * Set the listener notified when this object's state changes.
     */
    public void setStateListener(Consumer<ManagerState> listener) {
        this.stateListener = listener;
    }

    /**
     * Attempts to change state to the new value. If the state changes to CONNECTED_WAITING, all providers will reset
     * their last sync error.
     * @param state the state to try to change to
     */
    protected void setCurrentState(ManagerState state) {
        boolean fire = false;
        synchronized (this) {
            if (this.mgrState != state) {
                getLogger().debugf("Changing synchronization manager state from '%s' to '%s'", this.mgrState, state);
                this.mgrState = state;
                fire = true;
            }
        }

        // The listener is called outside the monitor so a listener that calls back into this
        // manager cannot deadlock against a thread holding it; it reads mgrState again, so a rapid
        // second change may deliver the newer state.
        if (fire && stateListener != null) {
            try {
                stateListener.accept(this.mgrState);
            }
            catch( Exception e2 ) {
                getLogger().error("Error notifying state change.", e2);
            }

            // Clear any previous sync error when entering CONNECTED_WAITING
            if (ManagerState.CONNECTED_WAITING == state) {
                // Error clearing only runs when the state actually changed, so repeated
                // CONNECTED_WAITING requests do not wipe errors reported after the first one.
                for (ProviderContainer provider : providers.values()) {
                    provider.clearLastSyncError();
                }
            }
        }
    }

    /**
     * @param svc the remote service to use.
     */
    public void setRemoteService(Service<GatewayRedundancyService> svc) {
        this.remoteService = svc;
    }

    protected void schedule(Runnable runnable) {
        // Every scheduled task waits the full debounce delay, which is the latency added to each
        // outgoing sync request.
        executor.schedule(runnable, debounceMS, TimeUnit.MILLISECONDS);
    }

    protected void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public GatewayContext getContext() {
        return context;
    }

    protected boolean isMaster() { return context.getRedundancyManager().isMaster(); }

    protected boolean isActive() { return context.getRedundancyManager().isActive(); }

    public void start() {
        List<ProviderContainer> toStart = null;
        // The started flag is set under the providers lock so that registerProvider() sees either
        // the provider in the snapshot here or started == true, and each new provider is
        // initialised at least once.
        synchronized (providers) {
            started = true;
            toStart = new ArrayList<>(providers.values());
        }

        // call init after providers map is unlocked as it may call back to providers map for syncs
        toStart.forEach(ProviderContainer::init);

        if (firstStart && context != null) {
            firstStart = false;
        }
    }

    public void stop() {
        List<ProviderContainer> toStop;
        synchronized (providers) {
            started = false;
            toStop = new ArrayList<>(providers.values());
        }

        // call shutdown after providers map is unlocked as it may call back to providers map for syncs
        toStop.forEach(ProviderContainer::shutdown);
        setConnected(false);
    }

    /**
     * Sets the connection state: connecting moves to CONNECTED_WAITING, disconnecting to NOT_CONNECTED.
     * @param value whether the remote node is connected
     */
    public void setConnected(boolean value) {
        // No transition happens between the connected states: a manager already in
        // CONNECTED_SYNCHED stays there when told it is connected again.
        if (mgrState.isConnected() != value) {
            if (value)
                setCurrentState(ManagerState.CONNECTED_WAITING);
            else
                setCurrentState(ManagerState.NOT_CONNECTED);
        }
    }

    /**
     * Sends the manifest of all local providers to the remote node, which decides what needs to be pulled.
     * If the remote service is currently unavailable, the request is deferred until it becomes available.
     *
     * @param hintPush true if this node prefers to send data over the remote node
     * @param syncId a random UUID to link the local log messages to the remote log messages
     */
    public void executeFullSync(boolean hintPush, String syncId) {
        getLogger().debugf("Initiating full sync request. Will give preference to other side=%s", hintPush);

        // A null remote service skips the wait and dispatches at once; dispatchFullSync() then
        // fails in service() and only logs the error.
        if (remoteService != null && remoteService.getState() != ServiceState.Available) {
            ServiceStateListener listener = new ServiceStateListener() {
                @Override
                public void serviceStateChanged(ServiceState state) {
                    // The listener removes itself before dispatching so that later availability
                    // changes do not trigger a second full sync.
                    if (ServiceState.Available == state && remoteService != null) {
                        remoteService.removeStateChangeListener(this);
                        SynchronizationManager.this.executor.execute(() -> dispatchFullSync(hintPush, syncId));
                    }
                }
            };
            remoteService.addStateChangeListener(listener);
            logger.warn("GatewayRedundancyService is currently unavailable. Full sync will be performed when it does become available.");
        } else {
            executor.execute(() -> dispatchFullSync(hintPush, syncId));
        }
    }

    protected void dispatchFullSync(boolean hintPush, String syncId) {
        try {
            // The manifest holds every registered provider, including ones whose version is null,
            // so the peer can tell "no data here" apart from "unknown provider".
            ProviderManifest mf = getFullLocalProviderManifest();
            if (hintPush)
                mf.setPushRequested();

            getLogger().debugf("Calling synchronize on peer node as a full sync request. The peer will decide which sync providers need to pull data from this node. hintPush=%s, manifest='%s'", hintPush, mf);
            service().synchronize(mf, syncId);
            // The restore flag is cleared only after the peer has accepted the manifest; any
            // exception above skips this and leaves restore-aware providers marked as restoring.
            clearRestoreFlag();
            getLogger().debug("Full sync request completed.");
        } catch (Exception ex) {
            getLogger().error("Error executing full sync request.", ex);
        }
    }

    public LoggerEx getLogger() { return logger; }

    protected GatewayRedundancyService service() throws ServiceUnavailableException {
        if (remoteService == null) {
            throw new ServiceUnavailableException("", null);
        } else {
            return remoteService.getChecked();
        }
    }

    protected ProviderManifest getFullLocalProviderManifest() {
        ProviderManifest ret = new ProviderManifest();
        // -- always include local activeMillis data
        // -- bidir logic can use this value during a sync
        ret.setNodeActiveMillis(getLocalActiveMillis());

        synchronized (providers) {
            // Versions are read while holding the providers lock, so the manifest matches one
            // consistent set of registered providers.
            providers.entrySet().stream().forEach((e) -> { ret.put(e.getKey(), e.getValue().getCurrentVersion()); });
        }
        return ret;
    }

    protected ProviderManifest getManifestFor(Collection<String> ids) {
        ProviderManifest ret = new ProviderManifest();
        // -- always include local activeMillis data
        // -- backup logic can use this value during a sync
        ret.setNodeActiveMillis(getLocalActiveMillis());

        // An id whose provider was removed since it was queued is sent with a null version, which
        // the peer treats as "this side has no data".
        ids.stream().forEach((k) -> { ret.put(k, getProviderVersion(k)); });
        return ret;
    }

    protected VersionToken getProviderVersion(String id) {
        synchronized (providers) {
            ProviderContainer c = providers.get(id);
            return (c == null) ? null : c.getCurrentVersion();
        }
    }

    /**
     * Returns whether a full sync is already queued or in progress for the given provider.
     */
    protected boolean isFullSyncPending(String providerId) {
        synchronized (providersWithPendingFullSync) {
            return providersWithPendingFullSync.contains(providerId);
        }
    }

    public void appendMetrics(Map<String, List<MetricValue>> map) {
        synchronized (providers) {
            providers.values().forEach(pc -> {
                List<MetricValue> metrics = new ArrayList<>();
                pc.appendMetrics(metrics);

                // Also append provider specific metrics
                pc.getProvider().appendMetrics(metrics);

                map.put(pc.getProvider().getId(), metrics);
            });
        }
    }

    public void registerProvider(AbstractSynchronizedStateProvider<?, ?> provider) {
        logger.debugf("Registering state provider '%s'", provider.getId());

        ProviderContainer c;
        synchronized (providers) {
            // Registering an id a second time reuses its container and replaces the provider, so
            // the container keeps its pending state while metrics and logger are rebuilt.
            c = providers.computeIfAbsent(provider.getId(), k -> new ProviderContainer());
            c.setProvider(provider);
            String id = provider.getId();
            // providersByImportance keeps first-registration order, which is the order
            // synchronize() evaluates providers and queues their pulls.
            if (!providersByImportance.contains(id))
                providersByImportance.add(id);
        }

        // Starting a provider registered before start() is left to start(); this only covers
        // providers that arrive while the manager is already running.
        if (started)
            c.init();
    }

    public void unregisterProvider(String id) {
        logger.debugf("Unregistering state provider '%s'", id);

        ProviderContainer c = null;
        synchronized (providers) {
            c = providers.remove(id);
            providersByImportance.remove(id);
        }

        // Dropping the pending full-sync marker lets a provider registered again under the same id
        // be full-synced without waiting for the old entry.
        synchronized (providersWithPendingFullSync) {
            providersWithPendingFullSync.remove(id);
        }

        if (c != null)
            c.destroy();
    }

    public SynchronizedStateProvider getProvider(String id) {
        synchronized (providers) {
            ProviderContainer<?,?> pc = providers.get(id);
            return (pc == null) ? null : (SynchronizedStateProvider) pc.getProvider();
        }
    }

    /**
     * Notify this manager that the provider is ready to have its update dispatched to the other side.
     * @param id the provider id
     * @param force whether or not this request should bypass the active state of the local or remote service
     * @param userForcedSync whether or not the user considers this sync to be forced by throwing away the other gateway's data.
     */
    protected void requestSync(String id, boolean force, boolean userForcedSync) {
        boolean syncAllowed = false;
        synchronized (this) {
            boolean isActive = isActive();
            boolean isConnected = mgrState.isConnected();
            boolean waitingForPeerRestore = (mgrState == ManagerState.WAITING_FOR_PEER_RESTORE);
            boolean isMaster = isMaster();

            // A sync goes out only while connected. An inactive node needs force. A backup also
            // waits while its master is waiting for a peer restore; the master itself is not held
            // back by that state.
            syncAllowed = (force || isActive) &&
                    isConnected &&
                    (isMaster || !waitingForPeerRestore);

            boolean allowsUpdate = mgrState.allowsUpdate();
            // WAITING_TO_RESTART blocks even a forced-when-inactive sync unless force is set,
            // because allowsUpdate() is false only in that state.
            syncAllowed &= (force || allowsUpdate);

            logger.tracef("[%s] requestSync(): syncAllowed calculated value=%s. force=%s, isActive=%s, isConnected=%s, isMaster=%s, mgrState=%s, allowsUpdate=%s",
                            id, syncAllowed, force, isActive, isConnected, isMaster, mgrState, allowsUpdate);
        }

        if (syncAllowed) {
            if (isMaster())
                logger.tracef("['%s'] Master: Provider has changes that need to be dispatched to the other node.", id);
            else
                logger.tracef("['%s'] Backup: Provider has changes that need to be dispatched to the other node.", id);
            // Flags only ever accumulate in the pending request: one user-forced call marks the
            // whole batched request as user-forced until it runs.
            syncRequest.update(sr -> {
                sr.add(id);
                if (userForcedSync) {
                    sr.setUserForcedSync(true);
                }
            });
        }
    }

    /**
     * Central point of logic for bi-directional synchronization
     * @param manifest the manifest describing the state of the provider
     * @param syncId used for correlating logs between the two gateways
     */
    @Override
    public void synchronize(ProviderManifest manifest, String syncId) {
        synchronized(this) {
            logger.debugf("Remote called synchronize(syncId='%s'): Each provider will be checked to see if a full or partial pull is needed. Manifest: %s", syncId, manifest);
            // Incoming manifests are dropped entirely while waiting to restart; the remote gets no
            // reply and must ask again later.
            if (!mgrState.allowsUpdate()) {
                logger.debugf("Ignoring sync request, waiting for full restore.");
                return;
            }
        }

        Set<String> unknown = null;
        SyncOperation syncOp = new SyncOperation();
        Set<String> syncRequired = new HashSet<>();

        synchronized (providers) {
            // Ids the remote sends that are not registered here are only logged; ids registered
            // here but missing from the manifest are skipped without comment.
            Set<String> known = Sets.intersection(providers.keySet(), manifest.keySet());
            unknown = new HashSet<>(Sets.difference(manifest.keySet(), known));

            // Walking providersByImportance instead of the manifest fixes the order in which full
            // and partial pulls are appended to syncOp and later run.
            for (String p : providersByImportance) {
                if (manifest.containsKey(p)) {
                    ProviderContainer pc = providers.get(p);
                    TempSyncInfo syncInfo = new TempSyncInfo()
                                                .setProvider(pc)
                                                .setLocalVersion(pc.getCurrentVersion())
                                                .setRemoteVersion(manifest.get(p))
                                                .setBiDir(pc.isBiDirectional())
                                                .setPushRequested(manifest.isPushRequested())
                                                .setSyncOp(syncOp)
                                                .setSyncRequiredSet(syncRequired)
                                                .setActiveMillis(manifest.getNodeActiveMillis())
                                                .setUserRequestedForceSync(manifest.isUserForcedSync());

                    pc.pLogger.tracef("[%s] Current versions status for syncId='%s': [local:%s vs remote:%s], isBiDir=%b, isPushRequested=%b",
                            p, syncId, syncInfo.localVersion, syncInfo.remoteVersion, syncInfo.isBiDir, syncInfo.isPushRequested);
                    try {
                        MDC.put(MDC_SYNC_ID, syncId);

                        // The null checks run before the id comparison because the comparison
                        // dereferences both tokens; when both are null, handleNullRemoteUuid
                        // ignores the provider.
                        if (syncInfo.remoteVersion == null) {
                            handleNullRemoteUuid(syncInfo);
                        } else if (syncInfo.localVersion == null) {
                            handleNullLocalUuid(syncInfo, syncId);
                        } else if (!syncInfo.localVersion.getStateId().equals(syncInfo.remoteVersion.getStateId())) {
                            handleDifferentUuids(syncInfo, syncId);
                        } else {
                            // Local and remote UUIDs match.
                            handleMatchingUuid(syncInfo, syncId);
                        }
                    } finally {
                        MDC.remove(MDC_SYNC_ID);
                    }
                }
            }
        }

        if (!unknown.isEmpty()) {
            logger.debugf("Ignoring sync request for the following unknown providers: %s", unknown);
        }

        // The pulls run on the single executor thread after the providers lock is released, so one
        // long pull cannot block registration or manifest building.
        execute(syncOp);

        if (!syncRequired.isEmpty()) {
            // Ids this node must push are queued only after this node's own pulls are queued, so
            // the push request reaches the remote after the debounce delay.
            syncRequest.update(sr -> sr.addAll(syncRequired));
        }
    }

    // -- Handles the case where a remote redundant provider has no data
    protected void handleNullRemoteUuid(TempSyncInfo syncInfo) {
        String p = syncInfo.pc.getProvider().getId();

        // -- if the local version is also null, then there is no data to sync.
        if (syncInfo.localVersion != null) {
            syncInfo.pc.pLogger.infoEvent(String.format("[%s] Remote needs to do full pull. Reason: redundant provider on remote side has no data.", p));
            // Adding to syncRequired makes this node send its manifest back, and the remote then
            // does the full pull from this node.
            syncInfo.syncRequired.add(p);
        } else {
            syncInfo.pc.pLogger.tracef("[%s] Both versions null, will ignore.", p);
        }
    }

    // -- Handles the case where a local version of a redundant provider has no data
    protected void handleNullLocalUuid(TempSyncInfo syncInfo, String syncId) {
        String p = syncInfo.pc.getProvider().getId();
        // The pending check keeps repeated manifests during a long full pull from queuing the same
        // full pull again.
        if (isFullSyncPending(p)) {
            syncInfo.pc.pLogger.debugf("[%s] System has determined that this node needs to run a full pull. Reason: redundant provider on local side has no data. But a full pull is already queued or in progress, it will not be triggered again now.", p);
        } else {
            syncInfo.pc.pLogger.infoEvent(String.format("[%s] Will perform full pull. Reason: redundant provider on local side has no data.", p));
            initiateFullSync(syncInfo, syncId);
        }
    }

    // -- Handles the case where local and remote UUIDs are matched
    protected void handleMatchingUuid(TempSyncInfo syncInfo, String syncId) {
        String p = syncInfo.pc.getProvider().getId();
        // Nothing is pulled unless at least one side reports new data, even though the state ids
        // match.
        if (!syncInfo.remoteVersion.newDataAvailable()
                && !syncInfo.localVersion.newDataAvailable()) {
            syncInfo.pc.pLogger.debugf("[%s] Both sides are equal, no sync needed.", p);
        } else {
            // -- if this node is master and provider is bi directional, and the remote node has changes, pull to master
            if (isMaster() && syncInfo.isBiDir && syncInfo.remoteVersion.newDataAvailable()) {
                syncInfo.pc.pLogger.debugf("[%s] Will perform partial pull. Reason: remote node has changes that need to be pulled to this node.", p);
                initiatePartialSync(syncInfo, syncId);

            } else if (!isMaster()) {
                // -- this is a backup cluster node
                if (syncInfo.remoteVersion.newDataAvailable() && syncInfo.localVersion.newDataAvailable()) {
                    // When both sides have new data, a partial pull cannot merge them, so the
                    // conflict handler picks one side to do a full pull.
                    handleRedundancyConflict(syncInfo, syncId);
                } else if (syncInfo.isBiDir && syncInfo.localVersion.newDataAvailable()) {
                    // -- This node has changes, and provider supports bi directional sync.
                    syncInfo.pc.pLogger.debugf("[%s] Remote needs to do a partial pull. Reason: this node is a redundant backup with changes that need to be pulled by the master, and provider is bidirectional.", p);
                    syncInfo.syncRequired.add(p);
                } else {
                    syncInfo.pc.pLogger.debugf("[%s] Will perform partial pull. Reason: the remote node is a redundant master, and has newer data that needs to be pulled to this node.", p);
                    initiatePartialSync(syncInfo, syncId);
                }
            } else {
                syncInfo.pc.pLogger.debugf("[%s] Unexpected sync request, results in no operation [local:%s vs remote:%s].", p, syncInfo.localVersion, syncInfo.remoteVersion);
            }
        }
    }


    // -- Handles a case where two redundant systems have synced at least once, and now both have updates.
    private void handleRedundancyConflict(TempSyncInfo syncInfo, String syncId) {
        String p = syncInfo.pc.getProvider().getId();
        if (isFullSyncPending(p)) {
            syncInfo.pc.pLogger.debugf("[%s] System has determined that this node needs to run a full pull. Reason: Changes detected on both sides. But a full pull is already queued or in progress, it will not be triggered again now.", p);
            return;
        }

        long localActiveMillis = getLocalActiveMillis();
        // Uptime is used only when the setting is on and at least one side has a positive active
        // time; otherwise the master's data wins.
        if (useActiveUptime() && ((syncInfo.activeMillis > 0) || (localActiveMillis > 0))) {

            // -- The node that has been active for longer keeps its data; the other node does a full pull.
            if ((syncInfo.activeMillis > 0) && (syncInfo.activeMillis >= localActiveMillis)) {
                // ---- Master has ActiveMillis data and master is >= this node's activeMillis
                // ---- Pull Master's changes
                logger.warnEvent(
                        String.format("[%s] Changes detected on both sides! Master has been active for %d milliseconds. Backup has been active for %d milliseconds. " +
                                      "Will use master's data for this sync provider.",
                                       p, syncInfo.activeMillis, localActiveMillis));
                initiateFullSync(syncInfo, syncId);
            } else if ((localActiveMillis > 0) && (localActiveMillis > syncInfo.activeMillis)) {
                // ---- This node has ActiveMillis data and this node's activeMillis > remote node's activeMillis for this node's provider.
                // ---- Use this node's changes, overwrite master with backup changes
                logger.warnEvent(
                        String.format("[%s] Changes detected on both sides! Master has been active for %d milliseconds. Backup has been active for %d milliseconds. " +
                                      "Will use backup's data for this sync provider.",
                                       p, syncInfo.activeMillis, localActiveMillis));
                syncInfo.syncRequired.add(p);
            }
        } else {
            // -- without active uptime data, the master's data is used
            syncInfo.pc.pLogger.warnEvent(String.format("[%s] Changes detected on both sides! Will need to perform full pull from master. This will clear all pending changes for this sync provider on this node.", p));
            initiateFullSync(syncInfo, syncId);
        }
    }

    private void initiateFullSync(TempSyncInfo syncInfo, String syncId) {
        // -- The full pull is only queued here; it runs on the executor once synchronize() dispatches the sync operation.
        String p = syncInfo.pc.getProvider().getId();
        synchronized (providersWithPendingFullSync) {
            // The add both tests and marks the id in one step under the lock, so two threads
            // cannot both queue a full pull for the same provider.
            if (!providersWithPendingFullSync.add(p)) {
                syncInfo.pc.pLogger.debugf("[%s] Skipping initiateFullSync: a full pull is already queued or in progress.", p);
                return;
            }
        }
        // Only the marker is set here; it is removed when the pull finishes, fails, or the
        // provider is unregistered, so a pull that never runs would block later full pulls.
        syncInfo.syncOp.fullSync(p, syncId);
        getLogger().debugf("[%s] Full sync request queued. Triggered by remote version '%s'.", syncInfo.pc.getProvider().getFriendlyName(), syncInfo.remoteVersion);
    }

    private void initiatePartialSync(TempSyncInfo syncInfo, String syncId) {
        AbstractSynchronizedStateProvider provider = syncInfo.pc.getProvider();
        getLogger().debugf("[%s] Initiating partial sync request.", provider.getFriendlyName());
        String p = provider.getId();

        SnapshotMode snapshotMode = SnapshotMode.PARTIAL;

        // A provider that supports empty snapshots is pulled with an EMPTY snapshot instead of a
        // partial one.
        if (provider instanceof SnapshotStateProvider<?> ssp) {
            if (ssp.supportsEmptySnapshots()) {
                snapshotMode = SnapshotMode.EMPTY;
            }
        }

        syncInfo.syncOp.partialSync(p, syncInfo.localVersion, snapshotMode, syncId);
    }

    // -- Handles the case where a local system and remote system are out of sync.
    protected void handleDifferentUuids(TempSyncInfo syncInfo, String syncId) {
        String p = syncInfo.pc.getProvider().getId();
        // -- Decide which side needs to do a full pull.
        if (syncInfo.isBiDir && syncInfo.isPushRequested) {
            // -- queue up a request that the remote system will start a full pull after this operation is complete
            syncInfo.pc.pLogger.infoEvent(String.format("[%s] Remote needs to do full pull. Reason: major change detected between nodes (sync provider UUIDs did not match), and other side has requested this node's data (this node has more recent data). isPushRequested=true", p));
            syncInfo.syncRequired.add(p);

        } else if (!syncInfo.isBiDir && isMaster()) {
            syncInfo.pc.pLogger.infoEvent(String.format("[%s] Remote needs to do full pull. Reason: major change detected between nodes (sync provider UUIDs did not match), this node is the redundant master, and this redundant provider does not use bidirectional sync.", p));
            syncInfo.syncRequired.add(p);
        } else {
            if (isFullSyncPending(p)) {
                syncInfo.pc.pLogger.debugf("[%s] System has determined that this node needs to run a full pull. Reason: major change detected between nodes (sync provider UUIDs did not match). But a full pull is already queued or in progress, it will not be triggered again now.", p);
            } else {
                syncInfo.pc.pLogger.infoEvent(String.format("[%s] Will perform full pull. Reason: major change detected between nodes (sync provider UUIDs did not match).", p));
                initiateFullSync(syncInfo, syncId);
            }
        }
    }

    protected long getLocalActiveMillis() {
        // activeSince in the future, for example after a clock change, gives 0 rather than a
        // negative duration.
        LocalDateTime activeSince = context.getRedundancyManager().getCurrentState().getActiveSince();
        if (activeSince.isBefore(LocalDateTime.now()))
            return activeSince.until(LocalDateTime.now(), ChronoUnit.MILLIS);
        else
            return 0;
    }

    // -- returns true if the user has configured settings that allow using active uptime to determine conflict resolution.
    protected boolean useActiveUptime() {
        return context.getRedundancyManager().getSettings().useActiveUptimeToResolveConflict();
    }

    /**
     * On the master, notifies the state listener that a peer restore is pending and marks restore-aware providers
     * as restoring.
     */
    protected void setRestoreFlag() {
        if( isMaster() ) {
            // setRestoreFlag() assumes a listener has been set; a null stateListener makes it
            // throw before any provider is marked.
            this.stateListener.accept(ManagerState.WAITING_FOR_PEER_RESTORE);
            synchronized (this.providers) {
                for( ProviderContainer provider : this.providers.values() ) {
                    if( provider.getProvider() instanceof RestoreAware )
                        ((RestoreAware)provider.getProvider()).setRestoreInProgress(true);
                }
            }
        }
    }

    protected void clearRestoreFlag() {
        // Only the master marks or unmarks providers, so on a backup this call does nothing.
        if( isMaster() ) {           // don't wreck the state of these objects on a backup!
            synchronized (this.providers) {
                for (ProviderContainer provider : this.providers.values()) {
                    if (provider.getProvider() instanceof RestoreAware)
                        ((RestoreAware) provider.getProvider()).setRestoreInProgress(false);
                }
            }
        }
    }



    // -----------------------------------------------------------
    // ---------- StateSynchronizationService Methods ------------
    // -----------------------------------------------------------

    /** Called by the remote node to pull the full value from the given provider */
    @Override
    public State pullFull(String providerId, RedundancySnapshot snapshot, String syncId) throws RedundancySyncException {
        // The remote calls pullFull and pullPartial without the providers lock, unlike the other
        // lookups here.
        ProviderContainer pc = providers.get(providerId);
        State ret;
        if (pc == null) {
            ret = State.unknownProvider();
        } else {
            ret = pc.fullSync(snapshot);
            pc.pLogger.debugf("[%s] Full pull called: returning all remote provider data within object %s. syncId='%s'", providerId, ret, syncId);
        }

        // The timestamp is updated even for unknown providers and failed pulls; it records that a
        // pull was asked for, not that it worked.
        touchLastSyncTimestamp();
        return ret;
    }

    /** Called by the remote node to retrieve a partial update from the given provider */
    @Override
    public State pullPartial(String providerId, VersionToken version, RedundancySnapshot snapshot, String syncId) throws RedundancySyncException {
        ProviderContainer pc = providers.get(providerId);
        State ret;
        if (pc == null) {
            ret = State.unknownProvider();
        } else {
            ret = pc.partialSync(version, snapshot, syncId);
            pc.pLogger.debugf("[%s] Partial pull called: returning incremental remote provider data within object %s. Remote originally sent version token '%s'. syncId='%s'", providerId, ret, version, syncId);
        }
        touchLastSyncTimestamp();
        return ret;
    }

    // -----------------------------------------------------------
    // --------------- End StateSynchronizationService Methods ---
    // -----------------------------------------------------------


    /**
     * Retrieves a provider container.
     * @param id the id of the provider
     * @return the provider container, or null if none is registered
     */
    protected ProviderContainer getProviderContainer(String id) {
        synchronized (providers) {
            return providers.get(id);
        }
    }

    // -- Forces a full pull from all redundant providers.
    void forceFullPulls() {
        // Each provider gets a new random version so the ids no longer match the peer's, which
        // sends the peer through the mismatched-id full-pull path.
        for (ProviderContainer pc : providers.values()) {
            pc.provider.newRandomVersion();
            pc.requestSync(true, true);
        }
    }

    /**
     * Retrieves the timestamp when the last sync request occurred (does NOT indicate success, or even that a good connection
     * exists at such a time!). The return value is -1 if no sync has occurred yet.
     * @return the timestamp in milliseconds.
     */
    public long getLastSyncTimestamp() {
        synchronized(this) {
            return lastSyncTimestamp;
        }
    }

    public void touchLastSyncTimestamp() {
        synchronized(this) {
            lastSyncTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Tracks data about how individual synchronized providers have and will be synchronized.
     */
    protected class ProviderContainer<D, F> implements InternalSyncController {
        BasicMetricValue metricFriendlyName;
        BasicMetricValue metricLastSyncError;
        BasicMetricValue lastPullTimestamp;
        BasicMetricValue lastPullDurationMillis;
        BasicMetricValue lastApplyDurationMillis;

        AbstractSynchronizedStateProvider<D, F> provider = null;

        LoggerEx pLogger;

        // -- The number of failed sync attempts since the last successful full sync.
        AtomicInteger attemptCount = new AtomicInteger(0);
        /**
         * At least five failed attempts are allowed before retries stop, whatever smaller value is
         * configured.
         */
        final int maxAttempts = Math.max(SystemProps.REDUNDANCY_SYNC_MAX_ATTEMPTS.getValue() , 5);

        boolean pullError = false;
        String lastSyncError = "";

        /**
         * Retrieves the gateway context.
         * @return the gateway context
         */
        public GatewayContext getContext() { return SynchronizationManager.this.getContext(); }

        /**
         * Retrieves the remote gateway service.
         *
         * @return the remote gateway service
         */
        @Override
        public StateSynchronizationService getService() throws ServiceUnavailableException { return SynchronizationManager.this.service(); }

        /**
         * Returns whether this provider is bi-directional or not.
         * @return whether this provider is bi-directional or not.
         */
        public boolean isBiDirectional() { return provider.isBidirectional(); }

        public @Nullable VersionToken getCurrentVersion() {
            // return null if this node is not active and an error occurred during the last synchronization attempt
            synchronized (this) {
                boolean isActive = SynchronizationManager.this.isActive();
                logger.tracef("[%s] getCurrentVersion: isActive=%b, pullError=%b, version=%s", provider.getId(), isActive, pullError, provider.getVersion());

                // An active node always reports its version; a null version is only reported by an
                // inactive node whose last pull failed.
                if (isActive)
                    return provider.getVersion();

                if (pullError) {
                    logger.debugf("No provider version available, which indicates an error occurred on the last pull");
                    // A null version makes the remote treat this side as having no data, which
                    // leads to a full pull back to this node.
                    return null;
                } else {
                    return provider.getVersion();
                }
            }
        }

        public AbstractSynchronizedStateProvider getProvider() {
            return this.provider;
        }

        public void setProvider(AbstractSynchronizedStateProvider provider) {
            Preconditions.checkNotNull(provider);
            this.provider = provider;
            this.pLogger = LoggerEx.newBuilder().eventSystem("redundancy")
                    .mdcContext(new Object[]{"redundant-provider", provider.getId()})
                    .build(LOG_ID);

            metricFriendlyName = new BasicMetricValue("redundancy.metrics.friendlyName",
                    "redundancy.metrics.friendlyName")
                    .updateValue(provider.getFriendlyName());

            lastPullTimestamp = new BasicMetricValue(String.format("redundancy.metrics.%s.lastPullTimestamp", provider.getId()),
                    "redundancy.metrics.units.lastPullTimestamp")
                    .updateValue(0);

            lastPullDurationMillis = new BasicMetricValue(String.format("redundancy.metrics.%s.lastPullDuration", provider.getId()),
                    "redundancy.metrics.units.lastPullDuration")
                    .updateValue(0);

            lastApplyDurationMillis = new BasicMetricValue(String.format("redundancy.metrics.%s.lastApplyDuration", provider.getId()),
                    "redundancy.metrics.units.lastApplyDuration")
                    .updateValue(0);

            metricLastSyncError = new BasicMetricValue(String.format("redundancy.metrics.%s.lastSyncError", provider.getId()),
                    "redundancy.metrics.lastSyncError")
                    .updateValue("");
        }

        public State fullSync(RedundancySnapshot snapshot) throws RedundancySyncException {
            // -- Invoked when the remote node pulls from this node
            return this.provider.pullFull(snapshot);
        }

        public State partialSync(VersionToken token, RedundancySnapshot snapshot, String syncId) throws RedundancySyncException {
            // -- Invoked when the remote node pulls from this node
            // -- token is the version the remote node currently has for this provider
            State theState = this.provider.pullPartial(token, snapshot);
            // The new-data flag is cleared only after a good partial result, so a failed partial
            // leaves the changes marked to be sent again.
            if (!theState.getResult().isGood()) {
                pLogger.warnf("Partial sync operation failed: result was '%s'. Full sync will be needed. syncId='%s'", theState.getResult(), syncId);
            } else {
                // the new data has been handed to the remote, so clear the flag
                this.provider.getVersion().clearNewDataAvailable();
            }

            return theState;
        }

        public void reportFailure(Exception e) {
            // Increment attempt count for all exceptions except ServiceUnavailableException.
            // ServiceUnavailableException does not count as an attempt, so retries continue
            // for as long as the remote service is unavailable.
            int currentAttempt = e instanceof ServiceUnavailableException ? attemptCount.get() : attemptCount.incrementAndGet();
            boolean canRetry = true;

            if (e instanceof QualityCodeException qe) {
                if (currentAttempt >= maxAttempts) {
                    canRetry = false;
                    pLogger.errorf("[%s] State sync request returned result: %s. Sync operation has failed %d time(s), which exceeds the max attempt count. No further synchronization attempts will be made.",
                            provider.getId(),
                            qe.getQualityCode(),
                            currentAttempt);
                } else {
                    pLogger.warnf("[%s] State sync request returned result: %s, will attempt full re-sync. %d attempt(s) remaining.",
                            provider.getId(),
                            qe.getQualityCode(),
                            maxAttempts - currentAttempt);
                }
            } else {
                if (currentAttempt >= maxAttempts) {
                    canRetry = false;
                    pLogger.errorf("[%s] State sync request failed. Sync operation has failed %d time(s), which exceeds the max attempt count. No further synchronization attempts will be made.",
                            provider.getId(),
                            currentAttempt,
                            e);
                } else if (e instanceof ServiceUnavailableException) {
                    pLogger.debugf("[%s] State sync request failed: service is not available on remote, will retry.", provider.getId());
                } else {
                    pLogger.warnf("[%s] Error executing redundant state sync. %d attempt(s) remaining.", provider.getId(), maxAttempts - currentAttempt, e);
                }
            }

            // Only dispatch a sync request if a retry is allowed.
            if (canRetry) {
                synchronized (this) {
                    pullError = true;
                    lastSyncError = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    metricLastSyncError = metricLastSyncError.updateValue(lastSyncError);
                }

                try {
                    SynchronizationManager.this.service().reportSyncError(provider.getId(), lastSyncError);
                } catch(ServiceUnavailableException sue) {
                    pLogger.debugf("[%s] Could not report sync error to remote: service is unavailable.", provider.getId());
                }
                // The retry is forced, so it goes through even when this node is inactive.
                requestSync(true, false);
            }
        }

        protected boolean checkResult(State state) {
            // -- returns true indicating OK to process data, false if there was an error and the data cannot be processed
            if (!state.getResult().isGood()) {
                reportFailure(new QualityCodeException(state.getResult()));
                return false;
            }

            return true;
        }

        public boolean applyPartial(State partial, String syncId) {
            boolean success = false;
            Preconditions.checkNotNull(provider);

            if(  checkResult(partial) ) {
                try {
                    VersionToken oldLocal = provider.getVersion();
                    // applyPartial neither resets attemptCount nor clears pullError; only a
                    // successful full apply does.
                    provider.applyPartialState(partial);

                    lastPullTimestamp = lastPullTimestamp.updateValue(System.currentTimeMillis());
                    pLogger.tracef("[%s] Updated to version '%s'. Previous local version was '%s'.", provider.getId(), partial.getVersion(), oldLocal);
                    success = true;

                } catch (Exception e) {
                    reportFailure(e);
                }
            }
            return success;
        }

        public boolean applyFull(State full, String syncId) {
            boolean success = false;
            Preconditions.checkNotNull(provider);

            if(  checkResult(full) ) {
                try {
                    VersionToken oldLocal = provider.getVersion();
                    provider.applyFullState(full);
                    synchronized (this) {
                        pullError = false;
                        lastSyncError = "";
                        metricLastSyncError = metricLastSyncError.updateValue(lastSyncError);
                    }

                    // -- reset attemptCount after a successful full update
                    attemptCount.set(0);

                    lastPullTimestamp = lastPullTimestamp.updateValue(System.currentTimeMillis());
                    pLogger.tracef("[%s] Full update applied. Updated to version '%s'. Previous local version was '%s'.", provider.getId(), full.getVersion(), oldLocal);

                    success = true;

                    // -- Clear the sync error previously reported to the remote
                    try {
                        SynchronizationManager.this.service().clearSyncError(provider.getId());
                    } catch(ServiceUnavailableException sue) {
                        pLogger.debugf("[%s] Could not clear sync error on remote: service is unavailable.", provider.getId());
                    }

                } catch (Exception e) {
                    reportFailure(e);
                }
            }
            return success;
        }

        public void shutdown() {
            provider.shutdown();
        }

        public void init() {
            try {
                // An unset provider leaves pLogger null as well, since both are set together in
                // setProvider(); this branch then throws and the catch below hits the same null
                // logger.
                if (provider == null) {
                    pLogger.error("Attempted to start synchronization provider that has not been properly initialized.");

                } else {
                    provider.init(this);
                    requestSync(true, false);
                }
            } catch (Exception ex) {
                pLogger.error(String.format("Error initializing provider '%s'", (provider == null) ? "null" : provider.getId()), ex);
            }
        }

        public void destroy() {
            try {
                provider.shutdown();
            } catch (Exception ex) {
                pLogger.error("Error destroying sync provider", ex);
            }
            // Clearing the provider makes metrics skip this container; any pull still queued for
            // it will dereference null and be logged as an error.
            provider = null;
        }

        public void requestSync() { requestSync(false, false); }

        public void requestForcedSync() {
            requestSync(true, false);
        }

        protected void requestSync(boolean force, boolean userForcedSync) {
            // The condition is only logged; the request still goes through and requestSync(String,
            // ...) makes the real decision.
            if (!force && !isMaster() && !provider.isBidirectional()) {
                logger.tracef("Provider '%s' requested sync, but will be ignored- it is not bi-directional and this system is not master.", provider.getId());
            }

            SynchronizationManager.this.requestSync(provider.getId(), force, userForcedSync);
        }

        public void updateLastPullDuration(long durationMillis) {
            lastPullDurationMillis = lastPullDurationMillis.updateValue(durationMillis);
        }

        public void updateLastApplyDuration(long durationMillis) {
            lastApplyDurationMillis = lastApplyDurationMillis.updateValue(durationMillis);
        }

        public void appendMetrics(List<BasicMetricValue> metrics) {
            if(this.provider == null)
                return;

            metrics.add(metricFriendlyName);

            boolean isActive = SynchronizationManager.this.isActive();
            // On the active node the pull metrics are reset to zero each time, because pulls are
            // reported only for the node that receives data.
            if (isActive) {
                updateLastPullDuration(0);
                updateLastApplyDuration(0);
                lastPullTimestamp = lastPullTimestamp.updateValue(0);
            }

            metrics.add(lastPullTimestamp);

            metrics.add(lastPullDurationMillis);
            metrics.add(lastApplyDurationMillis);
            metrics.add(metricLastSyncError);
        }

        public @NonNull String getLastSyncError() {
            synchronized (this) {
                return lastSyncError;
            }
        }

        public void reportLastSyncError(String errorMessage) {
            synchronized (this) {
                this.lastSyncError = errorMessage;
                this.metricLastSyncError = metricLastSyncError.updateValue(errorMessage);
            }
        }

        public void clearLastSyncError() {
            synchronized (this) {
                this.lastSyncError = "";
                this.metricLastSyncError = metricLastSyncError.updateValue("");
                this.pullError = false;
            }
        }
    }

    public enum ManagerState {
        NOT_CONNECTED,
        CONNECTED_WAITING,
        CONNECTED_SYNCHED,
        WAITING_TO_RESTART,
        WAITING_FOR_PEER_RESTORE;

        public boolean isConnected() {
            // Every state other than NOT_CONNECTED counts as connected, including the waiting
            // ones.
            return this != NOT_CONNECTED;
        }

        public boolean allowsUpdate() {
            // WAITING_TO_RESTART is the only state that refuses updates.
            return this != WAITING_TO_RESTART;
        }
    }

    /** Keeps track of the necessary information to synchronize
     * For a particular provider, including which things to do (sync ops, or items to add to the syncRequired set
     * This is intended to be created on the stack
     */
    private class TempSyncInfo {
        VersionToken remoteVersion;
        VersionToken localVersion;
        boolean isBiDir;
        boolean isPushRequested;
        ProviderContainer pc;
        SyncOperation syncOp;
        Set<String> syncRequired;
        private long activeMillis;
        boolean userRequestedForceSync;

        public TempSyncInfo setRemoteVersion(VersionToken remote) {
            this.remoteVersion = remote;
            return this;
        }

        public TempSyncInfo setLocalVersion(VersionToken local) {
            this.localVersion = local;
            return this;
        }

        public TempSyncInfo setBiDir(boolean biDir) {
            this.isBiDir = biDir;
            return this;
        }

        public TempSyncInfo setPushRequested(boolean pushRequested) {
            this.isPushRequested = pushRequested;
            return this;
        }

        public TempSyncInfo setProvider(ProviderContainer pc) {
            this.pc = pc;
            return this;
        }

        public TempSyncInfo setSyncOp(SyncOperation syncOp) {
            this.syncOp = syncOp;
            return this;
        }

        public TempSyncInfo setSyncRequiredSet(Set<String> syncRequired) {
            this.syncRequired = syncRequired;
            return this;
        }

        public TempSyncInfo setActiveMillis(long activeMillis) {
            this.activeMillis = activeMillis;
            return this;
        }

        public TempSyncInfo setUserRequestedForceSync(boolean userRequestedForceSync) {
            this.userRequestedForceSync = userRequestedForceSync;
            return this;
        }

        @Override
        public String toString() {
            return "TempSyncInfo{" +
                    "remoteVersion=" + remoteVersion +
                    ", localVersion=" + localVersion +
                    ", isBiDir=" + isBiDir +
                    ", isPushRequested=" + isPushRequested +
                    ", pc=" + pc +
                    ", syncOp=" + syncOp +
                    ", syncRequired=" + syncRequired +
                    ", activeMillis=" + activeMillis +
                    ", userRequestedForceSync=" + userRequestedForceSync +
                    '}';
        }
    }

    protected class SyncRequest implements Runnable {

        Set<String> ids = new HashSet<>();
        boolean userForcedSync = false;
        /**
         * All providers batched into one request share this id, which connects the two nodes' logs
         * for that exchange.
         */
        final String syncId = UUID.randomUUID().toString();

        public void add(String id) {
            ids.add(id);
        }

        public void setUserForcedSync(boolean userForcedSync) {
            this.userForcedSync = userForcedSync;
        }

        public void addAll(Collection<String> toAdd) { ids.addAll(toAdd); }

        @Override
        public void run() {
            ProviderManifest m = getManifestFor(ids);
            m.setUserForcedSync(userForcedSync);

            getLogger().debugf("Calling synchronize(syncId='%s') on the remote peer with the current status of these redundant providers: %s " +
                               "The peer will then decide if any data needs to be pulled from this node. Manifest: %s...", syncId, ids, m);
            // Any failure here, including an unavailable service, is caught and logged by
            // CollapsingRunnable, and the ids in this request are not retried.
            service().synchronize(m, syncId);
            getLogger().tracef("Finished calling synchronize(%s) on the remote peer.", syncId);
        }
    }

    protected class SyncOperation implements Runnable {
        List<Sync> syncOps = new ArrayList<>();

        public boolean isEmpty() { return syncOps.isEmpty(); }

        public void partialSync(String provider, VersionToken lastVersion, SnapshotMode snapshotMode, String syncId) {
            syncOps.add(new PartialSync(provider, lastVersion, snapshotMode, syncId));
        }

        public void fullSync(String provider, String syncId) {
            syncOps.add(new FullSync(provider, syncId));
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("SyncOperation:");

            for(Sync s : syncOps) {
                builder.append(s).append(",");
            }

            return builder.toString();
        }

        @Override
        public void run() {
            getLogger().debugf("Executing sync of %d operations.", syncOps.size());
            for (Sync s : syncOps) {
                try {
                    // The container is looked up again at execution time, because the provider may
                    // have been unregistered since the operation was queued.
                    ProviderContainer pc = getProviderContainer(s.provider);
                    pc.pLogger.tracef("Executing %s under syncId='%s', data will be pulled to this node.", s, s.syncId);
                    s.execute();
                } catch (Exception e) {
                    getLogger().error(String.format("Error executing '%s' under syncId='%s', data cannot be pulled to this node", s, s.syncId), e);
                }
            }

            // The lock taken here is this SyncOperation, not the manager, so the state check and
            // change are not atomic with other manager state changes.
            synchronized (this) {
                // - Change the state to sync done, unless waiting to restart
                if (mgrState != ManagerState.WAITING_TO_RESTART)
                    setCurrentState(ManagerState.CONNECTED_SYNCHED);
                touchLastSyncTimestamp();
            }
        }

        protected abstract class Sync {
            final String provider;
            final String syncId;
            final SnapshotMode snapshotMode;

            protected Sync(String provider, SnapshotMode snapshotMode, String syncId) {
                this.provider = provider;
                this.snapshotMode = snapshotMode;
                this.syncId = syncId;
            }

            protected abstract State pull(@Nullable RedundancySnapshot snapshot) throws RedundancySyncException;

            protected abstract boolean apply(ProviderContainer provider, State state);

            public void execute() {
                ProviderContainer pc = getProviderContainer(provider);

                // -- if provider does not exist, log a warning and return.
                if (pc == null) {
                    logger.warnf("Attempted pull against removed provider '%s'", provider);

                    clearPendingFullSyncIfApplicable();
                    return;
                }

                RedundancySnapshot snapshot;
                try {
                    MDC.put(MDC_SYNC_ID, syncId);
                    snapshot = getSnapshot(pc);
                }
                catch( RedundancySyncException e ) {
                    // Only a full sync clears its pending marker here, since partial syncs never
                    // set it; the return skips the finally below.
                    if (this instanceof FullSync) {
                        pc.pLogger.error("Full sync: exception occurred when retrieving snapshot.", e);
                        synchronized (providersWithPendingFullSync) {
                            providersWithPendingFullSync.remove(pc.getProvider().getId());
                        }
                    } else {
                        pc.pLogger.error("Partial sync: exception occurred when retrieving snapshot.", e);
                    }

                    pc.reportFailure(e);
                    return;
                }
                finally {
                    MDC.remove(MDC_SYNC_ID);
                }

                try {
                    MDC.put(MDC_SYNC_ID, syncId);

                    long start = System.currentTimeMillis();
                    String syncType = getClass().getSimpleName();

                    // -- Pull data from the remote system
                    pc.pLogger.tracef("[%s] Starting call to %s pull from other node", provider, syncType);
                    State s = pull(snapshot);

                    // A bad remote result on a full pull is wrapped as a RedundancySyncException,
                    // so its failure is counted under the general retry rules instead of as a
                    // quality-code result.
                    if( s.getResult().isBadOrError() ) {
                        if (this instanceof FullSync) {
                            pc.reportFailure(new RedundancySyncException("Error occurred on remote: %s".formatted(s.getResult().getDiagnosticMessage())));
                        } else {
                            pc.reportFailure(new QualityCodeException(s.getResult()));
                        }
                    } else {
                        pc.updateLastPullDuration(System.currentTimeMillis() - start);
                        pc.pLogger.tracef("[%s] %s pull data with version '%s' downloaded in %s, applying...", provider, syncType, s.getVersion(), FormatUtil.formatDurationSince(start));
                        start = System.currentTimeMillis();

                        // -- Locally, apply data
                        boolean success = apply(pc, s);
                        if (success) {
                            pc.updateLastApplyDuration(System.currentTimeMillis() - start);
                            pc.pLogger.tracef("[%s] %s pull with version '%s'; applied in %s", provider, syncType, s.getVersion(), FormatUtil.formatDurationSince(start));
                            pc.pLogger.debugf("[%s] Finished pulling update from remote side.", provider);
                        }
                    }
                } catch (Exception e) {
                    pc.reportFailure(e);
                } finally {
                    // The full-sync marker is cleared on every exit of this block, so the next id
                    // mismatch can queue another full pull.
                    clearPendingFullSyncIfApplicable();
                    MDC.remove(MDC_SYNC_ID);
                }
            }

            private void clearPendingFullSyncIfApplicable() {
                if (this instanceof FullSync) {
                    synchronized (providersWithPendingFullSync) {
                        providersWithPendingFullSync.remove(provider);
                    }
                }
            }

            @Override
            public String toString() {
                return String.format("%s[%s]", getClass().getSimpleName(), provider);
            }

            protected @Nullable RedundancySnapshot getSnapshot( ProviderContainer pc ) throws RedundancySyncException {
                RedundancySnapshot snapshot = null;

                if(pc.getProvider() instanceof SnapshotStateProvider<?> ssp) {
                    if (SnapshotMode.EMPTY == snapshotMode) {
                        snapshot = new BasicRedundancySnapshot(true);
                    } else {
                        // Only FULL requests a full snapshot; PARTIAL asks the provider for a
                        // partial one.
                        snapshot = ssp.getSnapshot(SnapshotMode.FULL == snapshotMode);
                    }
                } else if( pc.getProvider() instanceof SynchronizedStateProvider.SnapshotSupplier supplier ) {
                    snapshot = supplier.getSnapshot(SnapshotMode.FULL == snapshotMode);
                }

                // Providers with neither snapshot capability send a null snapshot.
                return snapshot;
            }
        }

        protected class PartialSync extends Sync {
            VersionToken lastVersion;

            public PartialSync(String provider, VersionToken lastVersion, SnapshotMode snapshotMode, String syncId) {
                super(provider, snapshotMode, syncId);
                this.lastVersion = lastVersion;
            }

            protected State pull(@Nullable RedundancySnapshot snapshot) throws RedundancySyncException {
                return service().pullPartial(provider, lastVersion, snapshot, syncId);
            }

            protected boolean apply(ProviderContainer provider, State state) { return provider.applyPartial(state, syncId); }
        }

        protected class FullSync extends Sync {
            public FullSync(String provider, String syncId) {
                super(provider, SnapshotMode.FULL, syncId);
            }

            protected State pull(@Nullable RedundancySnapshot snapshot ) throws RedundancySyncException {
                return service().pullFull(provider, snapshot, syncId);
            }

            protected boolean apply(ProviderContainer provider, State state) { return provider.applyFull(state, syncId); }
        }
    }


    protected static class CollapsingRunnable<T extends Runnable> implements Runnable {

        String name;
        Consumer<Runnable> scheduler;
        T target;
        /**
         * scheduled is true from the first update() until a run finishes with no new target, so
         * each window gives one scheduled task.
         */
        volatile boolean scheduled = false;
        Supplier<T> ctor;
        LoggerEx logger;

        public CollapsingRunnable(String name, Consumer<Runnable> scheduler, Supplier<T> ctor, LoggerEx logger) {
            this.name = name;
            this.scheduler = scheduler;
            this.logger = logger;
            this.ctor = ctor;
        }

        private void schedule() {
            scheduled = true;
            scheduler.accept(this);
            logger.debugf("Task '%s' has been scheduled for execution", name);
        }

        public void update(Consumer<T> func) {
            synchronized (this) {
                if (target == null) {
                    target = ctor.get();
                }
                // Updates go into the one pending target until run() takes it, so many calls fold
                // into one request.
                func.accept(target);
                if (!scheduled) {
                    schedule();
                }
            }
        }

        @Override
        public void run() {
            T toRun = null;
            synchronized (this) {
                toRun = target;
                // The target is detached before running, so updates that arrive during the run
                // start a fresh target instead of changing the one in flight.
                target = null;
            }

            try {
                if (toRun != null)
                    toRun.run();
            } catch (Exception e) {
                logger.error(String.format("Error executing task '%s'.", name), e);
            } finally {
                synchronized (this) {
                    if (target == null) {
                        scheduled = false;
                    } else {
                        // Work that arrived during the run is scheduled again, one debounce delay
                        // after the previous run finished.
                        schedule();
                    }
                }
            }
        }
    }

}  // end of SynchronizationManager class
