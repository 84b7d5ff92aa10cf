/*
 * Keeps a set of registered state providers in step with a peer gateway, reached through a remote
 * redundancy service. Each provider sits in a ProviderContainer that tracks its current version,
 * the last version agreed with the peer and a force-full flag. When a provider reports a change,
 * its id is merged into one debounced SyncRequest that sends a version manifest to the peer. The
 * peer answers by calling synchronize, which compares versions provider by provider in
 * registration order. It then either queues full or partial pulls in a SyncOperation or asks the
 * other side to sync back. All scheduled work runs on one single-thread executor, so requests and
 * pulls never overlap, and any failed pull forces a full re-sync of that provider.
 */
package com.garvozo.ignition.gateway.redundancy.state;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCodeException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.services.GatewayRedundancyService;
import com.garvozo.ignition.gateway.redundancy.state.sync.InternalSyncController;
import com.garvozo.ignition.gateway.redundancy.state.sync.ProviderManifest;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateSynchronizationService;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.RuntimeStateAdapterProvider;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.SynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.services.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Manager class that handles synchronization between servers.
 */
public class SynchronizationManager implements StateSynchronizationService {
    private final LoggerEx logger = LoggerEx.newBuilder().eventSystem("redundancy").build("Redundancy.StateMonitoring.SyncManager");

    /**
     * Keyed by provider id, and also used as the lock for every read and write of this map and of
     * providersByImportance.
     */
    private Map<String, ProviderContainer> providers = new HashMap<String, ProviderContainer>();
    /**
     * Ids in first-registration order; synchronize walks this list, so a provider registered
     * earlier is examined before later ones.
     */
    private List<String> providersByImportance = new ArrayList<String>();
    private GatewayContext context;
    private Service<GatewayRedundancyService> remoteService = null;

    /**
     * Only one thread, so debounced sync requests and executed sync operations run strictly one
     * after another.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final CollapsingRunnable<SyncRequest> syncRequest;

    private long debounceMS;

    private boolean firstStart = true;
    private boolean started = false;
    private ManagerState mgrState = ManagerState.NOT_CONNECTED;
    private Consumer<ManagerState> stateListener = null;

    protected SynchronizationManager() {
        // Any number of sync requests made during the debounce delay collapse into one
        // SyncRequest, which is scheduled through schedule and so runs after debounceMS.
        syncRequest = new CollapsingRunnable<>("syncRequest", this::schedule, ()->new SyncRequest(), logger);
    }

    public SynchronizationManager(GatewayContext context) {
        this();
        // Reads the debounce from a system property with a default of 1000 ms and a floor of 50.
        // For example, a value of "10" becomes 50. A value that is not a number makes
        // Long.parseLong throw, so construction fails.
        debounceMS = Math.max(Long.parseLong(System.getProperty("ignition.statesync.debounce", "1000")), 50);
        this.context = context;
    }

    public ManagerState getCurrentState() {
        return mgrState;
    }

    public boolean isManagerStarted() {
        return started;
    }

    public void setStateListener(Consumer<ManagerState> listener) {
        this.stateListener = listener;
    }

    /**
     * Only a real transition fires the listener. The compare-and-set happens under the monitor,
     * but the listener runs outside it, and any exception it throws is logged rather than passed
     * on.
     */
    protected void setCurrentState(ManagerState state) {
        boolean fire = false;
        synchronized (this) {
            if (mgrState != state) {
                mgrState = state;
                fire = true;
            }
        }

        if (fire && this.stateListener != null) {
            try {
                this.stateListener.accept(mgrState);
            }
            catch (Exception e) {
                getLogger().error("Error notifying state change.", e);
            }
        }
    }

    public void setRemoteService(Service<GatewayRedundancyService> svc) {
        this.remoteService = svc;
    }

    /**
     * Delays the task by the debounce; execute below queues with no delay on the same thread.
     */
    protected void schedule(Runnable runnable) {
        executor.schedule(runnable, debounceMS, TimeUnit.MILLISECONDS);
    }

    protected void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public GatewayContext getContext() { return context; }

    protected boolean isMaster() {
        return context.getRedundancyManager().isMaster();
    }

    protected boolean isActive() {
        return context.getRedundancyManager().isActive();
    }

    /**
     * Sets the started flag and copies the containers under the lock. It then calls init outside
     * the lock, because init goes on to requestSync.
     */
    public void start() {
        List<ProviderContainer> toStart = null;
        synchronized (providers) {
            started = true;
            toStart = new ArrayList<>(providers.values());
        }
        toStart.forEach(p->p.init());

        // The gauge is registered at most once per manager, even if start is called again after
        // stop. It sums the queue sizes of only those providers that are
        // RuntimeStateAdapterProvider instances.
        if (firstStart && this.context != null) {
            firstStart = false;
            context.getMetricHistoryManager().registerGauge(()-> {
                Double d = null;
                synchronized(providers) {
                    d = TypeUtilities.toDouble(providers.values().stream()
                        .filter(pc -> pc.getProvider() instanceof RuntimeStateAdapterProvider)
                        .mapToInt(pc -> ((RuntimeStateAdapterProvider)pc.getProvider()).getQueueSize())
                        .sum());
                }

                return d;
            }, "redundancy.sync.rt_queue", 60000, 24 * 60);
        }
    }

    /**
     * Clears started so providers registered later are not initialised, then shuts each provider
     * down outside the lock; the containers stay registered.
     */
    public void stop() {
        List<ProviderContainer> toStop;
        synchronized (providers) {
            started = false;
            toStop = new ArrayList<>(providers.values());
        }

        toStop.stream().forEach(ProviderContainer::shutdown);
    }

    /**
     * Acts only when connectivity flips. Connecting always restarts at CONNECTED_WAITING, so a
     * second setConnected(true) while CONNECTED_SYNCHED changes nothing.
     */
    public void setConnected(boolean value) {
        if (mgrState.isConnected() != value) {
            if (value) {
                setCurrentState(ManagerState.CONNECTED_WAITING);
            } else {
                setCurrentState(ManagerState.NOT_CONNECTED);
            }
        }
    }

    /**
     * Sends every provider's current version to the peer. With hintPush, a bi-directional provider
     * whose state id differs makes the peer send its own manifest back instead of pulling, so this
     * side then pulls and the peer's state wins.
     */
    public void executeFullSync(boolean hintPush) {
        getLogger().debugf("Executing full sync request. Will give preference to other side=%s", hintPush);

        executor.execute(()-> {
            try {
                ProviderManifest mf = getFullLocalProviderManifest();
                if (hintPush)
                    mf.setPushRequested();

                service().synchronize(mf);

                getLogger().debug("Full sync request completed.");
            }
            catch (Exception e) {
                getLogger().error("Error executing full sync request.", e);
            }
        });
    }

    public LoggerEx getLogger() {
        return logger;
    }

    /**
     * Throws when no remote service has been set; otherwise it defers to the service's checked
     * lookup.
     */
    protected StateSynchronizationService service() throws ServiceUnavailableException {
        if (remoteService == null)
            throw new ServiceUnavailableException("", null);
        return remoteService.getChecked();
    }

    /**
     * A provider marked for a forced full sync reports a null version here. This tells the peer it
     * must send a manifest back, and that in turn leads this side to do a full pull.
     */
    protected ProviderManifest getFullLocalProviderManifest() {
        ProviderManifest ret = new ProviderManifest();
        synchronized (providers) {
            providers.entrySet().stream().forEach(e->ret.put(e.getKey(), e.getValue().getCurrentVersion()));
        }
        return ret;
    }

    protected ProviderManifest getFullRemoteProviderManifest() {
        ProviderManifest ret = new ProviderManifest();
        synchronized (providers) {
            providers.entrySet().stream().forEach(e->ret.put(e.getKey(), e.getValue().getLastRemoteVersion()));
        }
        return ret;
    }

    /**
     * An id with no registered provider is entered with a null version.
     */
    protected ProviderManifest getManifestFor(Collection<String> ids) {
        ProviderManifest ret = new ProviderManifest();
        ids.stream().forEach(k->ret.put(k, getProviderVersion(k)));
        return ret;
    }

    protected VersionToken getProviderVersion(String id) {
        synchronized (providers) {
            ProviderContainer c = providers.get(id);
            return c == null ? null : c.getCurrentVersion();
        }
    }

    public void appendMetrics(List<MetricValue> metrics) {
        synchronized (providers) {
            providers.values().forEach(pc -> pc.getProvider().appendMetrics(metrics));
        }
    }

    /**
     * Re-registering an id swaps the provider inside the existing container, keeping its
     * lastRemote and forceFull values and its place in the importance order. When the manager is
     * already started, the new provider is initialised outside the lock, which triggers a forced
     * sync.
     */
    public void registerProvider(SynchronizedStateProvider<?, ?> provider) {
        logger.debugf("Registering state provider '%s'", provider.getId());
        ProviderContainer c;
        synchronized (providers) {
            c = providers.computeIfAbsent(provider.getId(), k-> new ProviderContainer<>());
            c.setProvider(provider);
            String id = provider.getId();
            if(!providersByImportance.contains(id)){
                providersByImportance.add(id);
            }
        }

        if (started) {
            c.init();
        }
    }

    /**
     * The provider is removed from both the map and the order list under the lock, then destroyed
     * outside it.
     */
    public void unregisterProvider(String id) {
        logger.debugf("Unregistering state provider '%s'", id);
        ProviderContainer c = null;
        synchronized (providers) {
            c = providers.remove(id);
            providersByImportance.remove(id);
        }

        if (c != null) {
            c.destroy();
        }
    }

    public SynchronizedStateProvider<?, ?> getProvider(String id) {
        synchronized (providers) {
            ProviderContainer<?,?> pc = providers.get(id);
            return pc == null ? null : pc.getProvider();
        }
    }

    /**
     * Unforced requests need this gateway to be active. Every request needs a connection and
     * either master role or the CONNECTED_SYNCHED state. For example, a backup in
     * CONNECTED_WAITING is refused even when forced, while a connected active master is allowed.
     * Unforced requests are also refused while WAITING_TO_RESTART.
     */
    protected void requestSync(String id, boolean force) {
        boolean syncAllowed = false;
        synchronized (this) {
            syncAllowed = (force || isActive()) && mgrState.isConnected()
                && (isMaster() || mgrState == ManagerState.CONNECTED_SYNCHED);
            syncAllowed &= force || mgrState.allowsUpdate();
        }

        logger.tracef("Provider '%s' requested sync. Sync enabled = %s", id, syncAllowed);
        if (syncAllowed)
            syncRequest.update(sr->sr.add(id));
    }

    @Override
    public void synchronize(ProviderManifest manifest) {
        synchronized(this) {
            logger.debugf("Received sync request from remote side. Manifest: %s", manifest);
            // While waiting to restart, incoming manifests are dropped entirely.
            if (!mgrState.allowsUpdate()) {
                logger.debugf("Ignoring sync request, waiting for full restore.");
                return;
            }
        }

        Set<String> unknown = null;
        SyncOperation syncOp = new SyncOperation();
        Set<String> syncRequired = new HashSet<>();
        ManagerState updateState = null;
        synchronized (providers) {
            // Guava returns live views here; unknown holds the manifest ids with no local provider
            // and is only logged.
            Set<String> known = Sets.intersection(this.providers.keySet(), manifest.keySet());
            unknown = Sets.difference(manifest.keySet(), known);
            String p;
            ProviderContainer pc;


            // Iterates in registration order so that a provider needing a restart stops the scan
            // before any later providers are queued. Only ids present in both the order list and
            // the manifest are processed.
            for (int i = 0; i < providersByImportance.size(); i++) {
                p = providersByImportance.get(i);
                if(!manifest.containsKey(p)){
                    continue;
                }
                pc = providers.get(p);

                VersionToken lastRemote = pc.getLastRemoteVersion();
                VersionToken remote = manifest.get(p);
                VersionToken local = pc.getCurrentVersion();
                boolean isBiDir = pc.isBiDirectional();

                // A null remote version means the peer has no usable state. If this side has one,
                // it asks the peer to pull from it.
                if (remote == null) {
                    if (local != null) {
                        logger.tracef("[%s] Remote needs to do full pull, will request sync [local:%s vs remote:%s]", p, local, remote);
                        syncRequired.add(p);
                    }
                    else {
                        logger.tracef("[%s] Both versions null, will ignore.", p);
                    }
                }
                else if (local == null || lastRemote == null) {
                    // This side has no usable state (forced full) or no agreed baseline, so it
                    // pulls everything. A provider whose full sync needs a restart moves the
                    // manager to WAITING_TO_RESTART and ends the scan.
                    logger.tracef("[%s] Will perform full pull [local:%s vs remote:%s]", p, lastRemote, remote);
                    syncOp.fullSync(p);
                    if(pc.getProvider().fullRequiresRestart()) {
                        logger.infof("Sync provider '%s' requires full sync and will result in a restart.", pc.getProvider().getId());
                        updateState = ManagerState.WAITING_TO_RESTART;
                        break;
                    }

                }
                else if (!lastRemote.getStateId().equals(local.getStateId()) || !lastRemote.getStateId().equals(remote.getStateId())) {
                    // State ids differ, so revisions cannot be compared. A bi-directional provider
                    // with a push request, or a one-way provider on the master, makes this side
                    // the source and asks the peer to pull. In every other case this side pulls
                    // fully.
                    if ((isBiDir && manifest.isPushRequested()) || (!isBiDir && this.isMaster())) {
                        logger.tracef("[%s] Major change detected, will request that other side sync [pushRequest=%s, local:%s vs remote:%s vs lastremote:%s]", p, manifest.isPushRequested(), local, remote, lastRemote);
                        syncRequired.add(p);
                    }
                    else {
                        logger.tracef("[%s] Will perform full pull [local:%s vs remote:%s]", p, lastRemote, remote);
                        syncOp.fullSync(p);
                        if(pc.getProvider().fullRequiresRestart()) {
                            logger.infof("Sync provider '%s' requires full sync and will result in a restart.", pc.getProvider().getId());
                            updateState = ManagerState.WAITING_TO_RESTART;
                            break;
                        }
                    }
                }
                else if (remote.getRevision() == local.getRevision() && lastRemote.getRevision() == remote.getRevision()) {
                    // Same state id and equal revisions on all three tokens means nothing has
                    // changed.
                    logger.tracef("[%s] Both sides are equal, will ignore [local:%s vs remote:%s]", p, lastRemote, remote);
                }
                else if (!this.isMaster() && !isBiDir) {
                    // For a one-way provider, lastRemote is the provider's own version, so this
                    // compares remote with local. For example, local 5 and remote 8 gives a
                    // partial pull starting from 5.
                    if (remote.getRevision() > local.getRevision()) { // the remote side is ahead
                        logger.tracef("[%s] Will perform partial pull [local:%s vs remote:%s]", p, lastRemote, remote);
                        syncOp.partialSync(p, lastRemote);
                    }
                    else {
                        logger.debugf("[%s] Unexpected sync request on backup, results in no operation [local:%s vs remote:%s vs lastremote:%s]",
                            p, local, remote, lastRemote);
                    }
                }
                else {
                    // Master or bi-directional case. For example, with lastRemote 5 and remote 8,
                    // this side pulls changes since 5. With lastRemote 5, remote 5 and local 9, it
                    // asks the peer to pull instead.
                    if (remote.getRevision() > lastRemote.getRevision()) { // the remote side is ahead
                        logger.tracef("[%s] Will perform partial pull [local:%s vs remote:%s]", p, lastRemote, remote);
                        syncOp.partialSync(p, lastRemote);
                    }
                    else if (local.getRevision() > remote.getRevision()) {
                        logger.tracef("[%s] Bi-directional changes detected, will request sync [local:%s vs remote:%s vs lastremote:%s]", p, local, remote, lastRemote);
                        syncRequired.add(p);
                    }
                    else {
                        logger.debugf("[%s] Unexpected sync request, results in no operation [local:%s vs remote:%s vs lastremote:%s]",
                            p, local, remote, lastRemote);
                    }
                }
            }
        }

        // The state change is applied after the providers lock is released, so the listener never
        // runs while holding it.
        if (updateState != null)
            setCurrentState(updateState);

        if (!unknown.isEmpty()) {
            logger.debugf("Ignoring sync request for the following unknown providers: %s", unknown);
        }
        // Pulls run on the executor, and the operation marks the manager synched when it finishes.
        if (!syncOp.isEmpty())
            execute(syncOp);

        // Ids this side holds newer data for go into the debounced request, whose manifest makes
        // the peer pull.
        if (!syncRequired.isEmpty())
            syncRequest.update(sr->sr.addAll(syncRequired));
    }

    /**
     * Serves the peer's full pull. An id that is not registered gets State.unknownProvider(), and
     * fullSync records the returned version as the new baseline.
     */
    @Override
    public State<?> pullFull(String providerId) {
        ProviderContainer pc = providers.get(providerId);
        State<?> ret = pc == null ? State.unknownProvider() : pc.fullSync();
        logger.debugf("[%s] Returning full sync result: %s", providerId, ret);
        return ret;
    }

    /**
     * Serves the peer's partial pull without moving this side's lastRemote baseline.
     */
    @Override
    public State<?> pullPartial(String providerId, VersionToken version) {
        ProviderContainer pc = providers.get(providerId);
        State<?> ret = pc == null ? State.unknownProvider() : pc.partialSync(version);
        logger.debugf("[%s] Returning partial sync result for token '%s': %s", providerId, version, ret);
        return ret;
    }

    /**
     * Get a provider container.
     */
    protected ProviderContainer getProviderContainer(String id) {
        synchronized (providers) {
            return providers.get(id);
        }
    }

    //region ProviderContainer

    enum SyncState {
        /**
         * In this class, state is set only by setProvider, to NOT_PRESENT or NOT_SYNCHED.
         */
        NOT_PRESENT, NOT_SYNCHED, OUT_OF_DATE, SYNCHED, ERRORED
    }

    /**
     * Container and controller object that acts as a bridge between the actual provider (data storage/state interface)
     * and the network. It also encapsulates errors: after a failure the provider is forced to do a full re-sync.
     */
    protected class ProviderContainer<D,F> implements InternalSyncController {
        SynchronizedStateProvider<D,F> provider = null;
        Exception lastError = null;
        SyncState state = SyncState.NOT_PRESENT;
        /**
         * Version last agreed with the peer. It is null before any sync and after a failure.
         */
        VersionToken lastRemote = null;
        /**
         * True from a failure until a full state has been applied; while true, the advertised
         * version is null.
         */
        boolean forceFull = false;

        public SyncState getState() {
            return state;
        }

        @Override
        public GatewayContext getContext() {
            return SynchronizationManager.this.getContext();
        }

        @Override
        public StateSynchronizationService getService() throws ServiceUnavailableException {
            return SynchronizationManager.this.service();
        }

        public boolean isBiDirectional() {
            return provider.isBidirectional();
        }

        public VersionToken getCurrentVersion() {
            // Null while a full re-sync is pending, so any manifest built from it forces the
            // full-pull path.
            return forceFull ? null : provider.getVersion();
        }

        public VersionToken getLastRemoteVersion() {
            // Only bi-directional providers keep a separate baseline. A one-way provider uses its
            // own version, since its state comes from one side only.
            if (lastRemote != null && provider.isBidirectional())
                return lastRemote;
            return provider.getVersion();
        }

        public SynchronizedStateProvider<D, F> getProvider() {
            return provider;
        }

        public void setProvider(SynchronizedStateProvider<D, F> provider) {
            this.provider = provider;
            this.lastError = null;
            this.state = provider == null ? SyncState.NOT_PRESENT : SyncState.NOT_SYNCHED;
        }

        /**
         * Serving side of a full pull: the version handed to the peer becomes the shared baseline
         * for later comparisons.
         */
        public State<?> fullSync() {
            State<?> ret = provider.pullFull();
            lastRemote = ret.getVersion();

            return ret;
        }

        public State<?> partialSync(VersionToken token) {
            return provider.pullPartial(token);
        }

        /**
         * A result with a bad quality code is logged as a warning and any other exception as an
         * error. Either way, the baseline is dropped and forceFull is set, so the next manifest
         * advertises null. A forced request then starts that exchange even on a backup.
         */
        public void reportFailure(Exception e) {
            if (e instanceof QualityCodeException) {
                getLogger().warnf("State sync request returned result: %s, will attempt full re-sync.", ((QualityCodeException)e).getQualityCode());
            }
            else {
                getLogger().errorf("Error executing redundant state sync. Provider=%s", provider.getId(), e);
            }

            // If one fails, assume the full state is compromised.
            lastRemote = null;
            forceFull = true;

            requestSync(true);
        }

        /**
         * A non-good result is turned into a QualityCodeException and sent through reportFailure,
         * so the state is not applied.
         */
        protected boolean checkResult(State<?> state) {
            if (!state.getResult().isGood()) {
                reportFailure(new QualityCodeException(state.getResult()));
                return false;
            }

            return true;
        }

        /**
         * The baseline moves only after the partial state is applied without error; otherwise the
         * provider falls back to a full re-sync.
         */
        public void applyPartial(State<D> partial) {
            Preconditions.checkNotNull(provider);
            if (checkResult(partial)) {
                try {
                    provider.applyPartialState(partial);
                    lastRemote = partial.getVersion();

                    getLogger().tracef("[%s] Updated to remote version '%s'. Current local version='%s'", provider.getId(), partial.getVersion(), provider.getVersion());
                }
                catch (Exception e) {
                    reportFailure(e);
                }
            }
        }

        /**
         * Requires a provider to be set. forceFull is cleared before the apply; if the apply
         * throws, reportFailure sets it again and drops the baseline.
         */
        public void applyFull(State<F> full) {
            Preconditions.checkNotNull(provider);
            if (checkResult(full)) {
                try {
                    // full sync was applied. Can half sync now.
                    forceFull = false;

                    provider.applyFullState(full);
                    lastRemote = full.getVersion();

                    getLogger().tracef("[%s] Updated to remote version '%s'. Current local version='%s'", provider.getId(), full.getVersion(), provider.getVersion());
                }
                catch (Exception e) {
                    reportFailure(e);
                }
            }
        }


        /**
         * Unlike destroy, the provider stays in place, so a later start can initialise it again.
         */
        public void shutdown() {
            provider.shutdown();
        }

        //region InternalSyncController

        public void init() {
            // Hands the provider this container as its controller, then forces a sync so a full
            // exchange can start. A null provider is only logged.
            try {
                if (provider == null) {
                    getLogger().error("Attempted to start synchronization provider that has not been properly initialized.");
                } else {
                    provider.init(this);
                    // initial full sync
                    requestSync(true);
                }
            } catch (Exception e) {
                getLogger().errorf("Error initializing provider '%s'", provider == null ? "null" : provider.getId(), e);
            }
        }

        /**
         * Shutdown errors are logged, and the provider reference is cleared even when shutdown
         * throws.
         */
        public void destroy() {
            try {
                provider.shutdown();
            } catch (Exception e) {
                getLogger().error("Error destroying sync provider", e);
            }
            provider = null;
        }


        @Override
        public void requestSync() {
            // Unforced requests are subject to the active-gateway and restart checks in the
            // manager.
            requestSync(false);
        }

        @Override
        public void requestForcedSync() {
            requestSync(true);
        }

        protected void requestSync(boolean force) {
            if (!force && !isMaster() && !provider.isBidirectional()) {
                logger.tracef("Provider '%s' requested sync, but will be ignored- it is not bi-directional and this system is not master.", provider.getId());
            }

            // Always passes the request on to the manager with this provider's id, which applies
            // its own gating.
            SynchronizationManager.this.requestSync(provider.getId(), force);
        }

        //endregion
    }
    //endregion

    /**
     * Canonical manager states
     */
    public static enum ManagerState {
        NOT_CONNECTED,
        CONNECTED_WAITING,
        CONNECTED_SYNCHED,
        WAITING_TO_RESTART;

        /**
         * Every state except NOT_CONNECTED counts as connected, including WAITING_TO_RESTART.
         */
        public boolean isConnected() { return this != NOT_CONNECTED; }
        public boolean allowsUpdate() { return this != WAITING_TO_RESTART; }
    }

    /**
     * Merges many updates into one pending target and keeps at most one scheduled run at a time.
     * For example, three update calls within the debounce produce one SyncRequest holding three
     * ids.
     */
    protected static class CollapsingRunnable<T extends Runnable> implements Runnable {
        String name;
        Consumer<Runnable> scheduler;
        T target;
        /**
         * True from scheduling until a run finishes with no pending target; while true, update
         * only adds to the target.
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

        /**
         * Callers hold this object's monitor, so the flag and the hand-off change together.
         */
        private void schedule() {
            scheduled = true;
            scheduler.accept(this);
            logger.debugf("Task '%s' has been scheduled for execution", name);
        }

        /**
         * Lazily creates a fresh target, applies the change and schedules a run if none is
         * pending.
         */
        public void update(Consumer<T> func) {
            synchronized(this){
                if (target == null)
                    target = ctor.get();
                func.accept(target);

                if (!scheduled) {
                    schedule();
                }
            }
        }

        @Override
        public void run() {
            // The target is swapped out under the lock so updates arriving during the run build a
            // new target instead of changing the one executing.
            T toRun;
            synchronized(this) {
                toRun = target;
                target = null;
            }

            try {
                if (toRun != null)
                    toRun.run();
            }
            catch (Exception e) {
                logger.errorf("Error executing task '%s'.", name, e);
            }
            finally {
                // If updates arrived while running, another delayed run is scheduled; otherwise
                // the scheduled flag is cleared so the next update schedules one.
                synchronized(this){
                    if (target == null) {
                        scheduled = false;
                    }
                    else {
                        schedule();
                    }
                }
            }
        }
    }

    /** Tall thin class that exists to keep track of one operation. */
    protected class SyncRequest implements Runnable {
        /**
         * A set, so repeated requests for one provider send it once.
         */
        Set<String> ids = new HashSet<>();

        public void add(String id) {
            ids.add(id);
        }
        public void addAll(Collection<String> toAdd) { ids.addAll(toAdd);  }

        @Override
        public void run() {
            // Versions are read when the request runs, not when it was made, so changes made
            // during the debounce are included. Errors, such as a missing service, go to
            // CollapsingRunnable's handler.
            ProviderManifest m = getManifestFor(ids);
            getLogger().debugf("Sending sync request for manifest: %s...", m);
            service().synchronize(m);
            getLogger().tracef("Sync request sent.");
        }
    }

    //region full/partial sync ops
    /**
     * Operation to coordinate and execute multiple sync requests.
     */
    protected class SyncOperation implements Runnable {
        /**
         * Operations run in the order they were added, which follows the provider registration
         * order.
         */
        List<Sync> syncOps = new ArrayList<>();

        public boolean isEmpty() {
            return syncOps.isEmpty();
        }

        /**
         * Chooses between a full pull and a partial pull starting from lastVersion.
         */
        public void sync(String provider, boolean full, VersionToken lastVersion) {
            if (full)
                fullSync(provider);
            else
                partialSync(provider, lastVersion);
        }

        public void partialSync(String provider, VersionToken lastVersion) {
            syncOps.add(new PartialSync(provider, lastVersion));
        }

        public void fullSync(String provider) {
            syncOps.add(new FullSync(provider));
        }

        @Override
        public void run() {
            // Each operation is isolated: one failing is logged and the rest still run.
            getLogger().debugf("Executing sync of %d operations.", syncOps.size());
            for (Sync sync : syncOps) {
                try {
                    getLogger().tracef("Executing sync %s", sync);
                    sync.execute();
                }
                catch (Exception e) {
                    getLogger().errorf("Error executing sync '%s'", sync, e);
                }
            }
            synchronized(this){
                // The manager becomes CONNECTED_SYNCHED after the batch, whatever the individual
                // results, unless a restart is pending.
                if(mgrState != ManagerState.WAITING_TO_RESTART){
                    setCurrentState(ManagerState.CONNECTED_SYNCHED);
                }
            }

        }

        /**
         * Abstract representation of a provider sync operation.
         */
        protected abstract class Sync {
            String provider;

            public Sync(String provider) {
                this.provider = provider;
            }

            /**
             * Subtypes can override to provide the pull operation.
             */
            protected abstract State pull();

            /**
             * Subtypes can override to apply either the full or partial pull to the provider itself.
             */
            protected abstract void apply(ProviderContainer provider, State state);

            /**
             * Executes the operation.
             */
            public void execute() {
                // The container is looked up at run time. If the provider was unregistered
                // meanwhile, the pull still happens but its result is discarded.
                ProviderContainer pc = getProviderContainer(provider);

                try {
                    long start = System.currentTimeMillis();
                    getLogger().tracef("[%s] Starting call to pull ...", provider);
                    State result = pull();
                    getLogger().tracef("[%s] ... pull completed in %s, applying...", provider, FormatUtil.formatDurationSince(start));
                    start = System.currentTimeMillis();
                    if (pc != null)
                        apply(pc, result);
                    else
                        getLogger().warnf("Executed pull for removed provider: %s", provider);

                    getLogger().tracef("[%s] ... pull applied in %s", provider, FormatUtil.formatDurationSince(start));
                    getLogger().debugf("[%s] Pulled update from remote side.", provider);
                }
                catch (Exception e) {
                    // A pull or apply failure on a live provider goes to reportFailure, forcing a
                    // full re-sync.
                    if (pc == null)
                        getLogger().errorf("Error executing provider sync for removed provider '%s'.", provider, e);
                    else
                        pc.reportFailure(e);
                }
            }

            @Override public String toString() {
                return String.format("%s[%s]", getClass().getSimpleName(), provider);
            }
        }

        /** Pulls any changes since a given version token. */
        protected class PartialSync extends Sync {
            VersionToken lastVersion;

            public PartialSync(String provider, VersionToken lastVersion) {
                super(provider);
                this.lastVersion = lastVersion;
            }

            @Override
            protected State pull() {
                // Asks the peer for changes since the agreed baseline; the peer answers through
                // pullPartial.
                return service().pullPartial(provider, lastVersion);
            }

            @Override
            protected void apply(ProviderContainer provider, State state) {
                provider.applyPartial(state);
            }
        }

        /** Pulls the full state. */
        protected class FullSync extends Sync {

            public FullSync(String provider) {
                super(provider);
            }

            @Override
            protected State pull() {
                // Asks the peer for its complete state; the peer answers through pullFull, which
                // also records the baseline on that side.
                return service().pullFull(provider);
            }

            @Override
            protected void apply(ProviderContainer provider, State state) {
                provider.applyFull(state);
            }
        }
    }
    //endregion
}
