/*
 * Keeps the gateway's set of shelved alarm paths, each with an expiration time, and marks alarm
 * events with whether they are shelved and until when. register adds or removes paths in a
 * concurrent map keyed by path and in a sorted map that groups paths by expiration time. evaluate
 * and getShelvedPaths first drop every group whose time has passed, so lookups only see live
 * entries. Each local change goes through publishToRedundancy, which queues it in the inner state
 * provider when redundancy is enabled and this gateway is active, or caches it until startup
 * registers that provider. The inner provider turns queued changes into create and delete
 * operations for the peer, builds SHA-256 signatures for snapshots, and writes received operations
 * back into both maps under the same instance lock.
 */
package com.garvozo.ignition.gateway.alarming;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.ShelvedFilter;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyChangeOp;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySignature;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.SnapshotStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.redundancy.util.AlarmSerializationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

/**
 * The instance monitor guards groups, started, redundancyPublishCache and the provider's queue;
 * the inner provider locks on AlarmShelf.this for the same reason, so local changes and redundancy
 * traffic never interleave.
 */
public class AlarmShelf {

    private static final LoggerEx LOG = AlarmLoggers.Root.createSubLogger("ShelfManager");
    /**
     * Expiration time in epoch milliseconds mapped to the paths shelved until then, kept sorted so
     * firstKey is the earliest expiry. A path shelved again keeps its older entry here, and it
     * leaves the shelf only once no later group still holds it.
     */
    private final SortedMap<Long, List<Path>> groups = Maps.newTreeMap();
    /**
     * One entry per path; a later register for the same path replaces the earlier one. getFor
     * reads it without the lock, which is why a concurrent map is used.
     */
    private final Map<Path, ShelvedPath> shelved = Maps.newConcurrentMap();
    private GatewayContext context;
    private ShelfRuntimeStateProvider runtimeStateProvider;
    private boolean started;

    /**
     * Protected by synchronization on the enclosing instance. Holds updates published before startup; on startup it
     * is drained to the runtimeStateProvider and set to null.
     */
    private List<ShelvedPath> redundancyPublishCache;

    /**
     * Requires a context whose redundancy manager accepts the provider; shutdown later unregisters
     * it under the same id.
     */
    public void startup(GatewayContext context) {

        this.context = context;
        this.runtimeStateProvider = new ShelfRuntimeStateProvider(context, "alarm-shelf");
        // The provider is registered before started is set, so publishToRedundancy can never see
        // started true while runtimeStateProvider is still null.
        context.getRedundancyManager().registerSynchronizedStateProvider(runtimeStateProvider);

        synchronized (this) {
            started = true;
            // The drain runs through publishToRedundancy, so cached updates reach the provider
            // only if redundancy is enabled and active at this moment; either way the cache is
            // discarded afterwards.
            if (redundancyPublishCache != null) {
                publishToRedundancy(redundancyPublishCache);
                redundancyPublishCache = null;
            }
        }
    }

    /**
     * Expects startup to have run, since context is read here. Once started is false, later
     * publishes go back to the cache instead of the provider.
     */
    public void shutdown() {
        synchronized (this) {
            started = false;
        }
        context.getRedundancyManager().unregisterSynchronizedStateProvider("alarm-shelf");
    }

    /**
     * A timeout of zero or less unshelves the given paths and returns null; a positive timeout
     * shelves them all under one user and one expiration and returns that expiration as a Date.
     */
    public synchronized Date register(Collection<Path> paths, QualifiedPath user, int timeoutSeconds) {
        if (timeoutSeconds <= 0) {
            // An empty collection changes nothing and publishes nothing.
            if (!paths.isEmpty()) {
                List<ShelvedPath> unshelved = new ArrayList<>();
                for (Path path : paths) {
                    // Only paths that were actually on the shelf produce an UnshelvedPath marker
                    // for redundancy, but every given path is still scrubbed from all groups.
                    ShelvedPath sp = shelved.remove(path);
                    if (sp != null) {
                        unshelved.add(new UnshelvedPath(sp));
                    }
                    // Every group is scanned; lists left empty stay in groups until their key
                    // expires.
                    groups.forEach((time, list) -> {
                       list.removeIf(p -> p.equals(path));
                    });
                }
                publishToRedundancy(unshelved);
            }
            return null;
        }

        // The 1000L makes the product a long: a timeout of 3,000,000 seconds gives 3,000,000,000
        // ms, which would overflow int arithmetic. With now = 1,000,000 and a timeout of 300, the
        // expiration is 1,300,000.
        long expiration = System.currentTimeMillis() + (timeoutSeconds * 1000L);
        List<ShelvedPath> newSPs = new ArrayList<>();
        for (Path path : paths) {
            ShelvedPath sp = new ShelvedPath(path, user, expiration);
            shelved.put(path, sp);
            newSPs.add(sp);
        }

        // Paths registered in the same millisecond share one list. Older group entries for the
        // same path are kept; removeExpiredPaths checks later groups before unshelving.
        List<Path> group = groups.computeIfAbsent(expiration, k -> new ArrayList<>());
        group.addAll(paths);

        Date expirationDate = new Date(expiration);
        LOG.debugf("Registered %d paths to expire on %s.", paths.size(), expirationDate);

        // Published only after both maps are updated, so the provider's snapshot work sees the new
        // entries.
        publishToRedundancy(newSPs);
        return expirationDate;
    }

    /**
     * The source path wins; the display path is only consulted when the source is not on the
     * shelf.
     */
    protected ShelvedPath getFor(AlarmEvent event) {
        return shelved.containsKey(event.getSource()) ?
                shelved.get(event.getSource()) :
                shelved.get(event.getDisplayPath());
    }


    /**
     * A null event returns null with no side effects.
     */
    public synchronized Date evaluate(AlarmEvent alarmEvent) {
        if (alarmEvent == null) {
            return null;
        }

        // Expired groups are purged first so a lapsed entry is not found; the isExpired check
        // below still guards an entry whose time passes in between.
        removeExpiredPaths();
        ShelvedPath shelvedPath = getFor(alarmEvent);
        boolean shelved = shelvedPath != null && !shelvedPath.isExpired();

        // IsShelved is written on every call, true or false, while ShelfExpiration below is only
        // written when the alarm is shelved.
        alarmEvent.set((Property) CommonAlarmProperties.IsShelved, shelved);

        Date expirationDate = null;

        if (shelved) {
            // Each evaluation of a shelved alarm counts one hit, and the hit count feeds the
            // snapshot digest.
            shelvedPath.incrementHitCount();
            expirationDate = shelvedPath.getExpiration();
        }

        LOG.tracef("AlarmEvent[%s] shelved=%s, expirationDate=%s", alarmEvent.getId(), shelved, expirationDate);

        if (expirationDate != null) {
            alarmEvent.set((Property) CommonAlarmProperties.ShelfExpiration, expirationDate);
        }

        return expirationDate;
    }

    private synchronized void removeExpiredPaths() {
        if (groups.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // If now is not past the earliest key, nothing has expired and the map scans are skipped.
        if (now > groups.firstKey()) {
            // subMap's upper bound is exclusive and tailMap's lower bound inclusive, so a group
            // expiring exactly at now is kept, matching the strict check above. With groups
            // {100:[A], 200:[A,B], 500:[C]} and now = 300, A and B leave the shelf and C stays;
            // with {100:[A], 500:[A]}, A stays because group 500 still holds it.
            SortedMap<Long, List<Path>> expired = groups.subMap(0L, now);

            Set<Path> nonExpiredPaths = groups.tailMap(now).values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

            for (List<Path> paths : expired.values()) {
                for (Path path : paths) {
                    if (!nonExpiredPaths.contains(path)) {
                        LOG.tracef("Unshelving alarm path '%s' due to expiration", path);
                        shelved.remove(path);
                    }
                }
            }
            // The keys are copied first because expired is a live view of groups; removing from
            // groups while iterating that view would throw ConcurrentModificationException.
            Set<Long> expiredKeys = expired.keySet().stream().collect(Collectors.toSet());
            expiredKeys.forEach(groups::remove);

        }
    }

    /**
     * Same as passing a null filter: every live shelved path.
     */
    public synchronized List<ShelvedPath> getShelvedPaths() {
        return getShelvedPaths(null);
    }

    /**
     * A null filter returns every live entry. A failing system condition returns an immutable
     * empty list, and a provider list that is empty or contains "*" applies no provider filtering.
     * Otherwise a new mutable list is returned.
     */
    public synchronized List<ShelvedPath> getShelvedPaths(@Nullable ShelvedFilter filter) {
        removeExpiredPaths();

        if (filter != null && !passesSystemFilter(filter)) {
            return List.of();
        }

        var shelvedPaths = new ArrayList<>(shelved.values());

        if (filter == null) {
            return shelvedPaths;
        }

        var providers = getAllowedProviders(filter);

        if (!providers.isEmpty() && !providers.contains("*")) {
            return shelvedPaths.stream()
                    .filter(path -> passesProviderFilter(path, providers))
                    .collect(Collectors.toList());
        }

        return shelvedPaths;
    }

    /**
     * A filter without a system condition passes; otherwise the gateway's own system name, wrapped
     * as a StringPath, must satisfy it.
     */
    private boolean passesSystemFilter(ShelvedFilter filter) {
        PathCondition<StringPath> systemNameCondition = (PathCondition) filter.getConditionFor(ShelvedFilter.SYSTEM);
        if (systemNameCondition == null) {
            return true;
        }

        var systemName = StringPath.of(context.getSystemPropertiesManager().getSystemName());
        return systemNameCondition.passes(systemName);
    }

    /**
     * An empty result means the filter names no provider. Names are lower-cased so
     * passesProviderFilter compares them case-insensitively.
     */
    private List<String> getAllowedProviders(ShelvedFilter filter) {
        PathCondition<StringPath> providerCondition = (PathCondition) filter.getConditionFor(ShelvedFilter.PROVIDER);
        if (providerCondition == null) {
           return List.of();
        }

        return providerCondition.getPaths().stream()
                .map(PathCondition.SubPathCondition::toString)
                .map(String::toLowerCase)
                .toList();
    }

    /**
     * Entries whose path cannot be parsed, or that carry no prov component, are kept. A prov value
     * of Default passes a filter naming DEFAULT because both sides are lower-cased.
     */
    private boolean passesProviderFilter(ShelvedPath path, List<String> providers) {
        QualifiedPath qualifiedPath;
        try {
            qualifiedPath = QualifiedPath.parse(path.getPath().toString());
        } catch (Exception ex) {
            // could not create a qualified path for this value; let it pass the filter
            qualifiedPath = null;
        }

        if (qualifiedPath == null) {
            return true;
        }

        var provider = qualifiedPath.getPathComponent("prov");
        if (provider == null) {
            // no provider found for this value; let it pass the filter
            return true;
        }

        return providers.contains(provider.toLowerCase());
    }

    /**
     * Does nothing unless redundancy is enabled and this gateway is active. Before startup, or
     * after shutdown, updates accumulate in a lazily created cache; otherwise they go straight to
     * the provider's queue.
     */
    protected synchronized void publishToRedundancy(List<ShelvedPath> objects) {
        if (context.getRedundancyManager().isRedundancyEnabled() && context.getRedundancyManager().isActive()) {
            if (started) {
                runtimeStateProvider.addRuntimeUpdates(objects);
            } else {
                redundancyPublishCache = redundancyPublishCache != null ? redundancyPublishCache : new ArrayList<>();
                redundancyPublishCache.addAll(objects);
            }
        }
    }

    /**
     * Marks a path that was removed from the shelf, so the removal can be sent to redundancy.
     */
    public static class UnshelvedPath extends ShelvedPath {
        public UnshelvedPath(Path path, QualifiedPath user, long expiration) {
            super(path, user, expiration);
        }

        public UnshelvedPath(Path path, QualifiedPath user, long expiration, Date shelveTime) {
            super(path, user, expiration, shelveTime);
        }

        /**
         * Copies path, user, expiration and shelve time but not the hit count; pullPartial
         * recognizes this type with instanceof and turns it into a delete.
         */
        public UnshelvedPath(ShelvedPath shelvedPath) {
            super(shelvedPath.getPath(), shelvedPath.getUser(), shelvedPath.getExpiration().getTime(),
                    shelvedPath.getShelveTime());
        }
    }

    /**
     * A non-static inner class, so it reads and writes the shelf maps directly and locks on
     * AlarmShelf.this. Local changes wait in pendingUpdates until pullPartial drains them into a
     * diff, pullFull rebuilds the snapshot from the live shelf, and the apply hooks at the bottom
     * write received operations into the shelf and refresh affected alarms.
     */
    private class ShelfRuntimeStateProvider extends SnapshotStateProvider<ShelvedPath> {

        /**
         * A separate logger name lets per-field digest tracing be enabled without the rest of the
         * provider's trace output.
         */
        private static final LoggerEx digestLogger = LoggerEx.newBuilder()
                .mdcContext("redundant-provider",  "alarm-shelf")
                .build(LOG.getName() + ".Redundancy.DigestBuilder");

        private static final String METRIC_ID = "redundancy.runtime-updates.alarming.alarmShelf.pendingUpdates";
        private static final String METRIC_QUEUED_UPDATE_RATE = "redundancy.runtime-updates.alarming.alarmShelf.queuedUpdatesPerSec";
        private static final String METRIC_DISPATCHED_UPDATE_RATE = "redundancy.runtime-updates.alarming.alarmShelf.dispatchedUpdatesPerSec";

        /**
         * These labels appear only in trace messages; the digest is fed the values alone.
         */
        private static final String PATH = "path";
        private static final String USER = "user";
        private static final String EXPIRATION = "expiration";
        private static final String SHELVE_TIME = "shelve time";
        private static final String HIT_COUNT = "hit count";

        private final String friendlyName = BundleUtil.i18n("redundancy.metrics.alarmShelf.sysName");
        private final BasicMetricValue mvPendingUpdates =
                new BasicMetricValue("redundancy.metrics.alarmShelf.pendingUpdates", "redundancy.metrics.units.pendingUpdates");
        private final BasicMetricValue mvQueuedUpdatesPerSec =
                new BasicMetricValue("redundancy.metrics.alarmShelf.queuedUpdatesPerSec",
                        "redundancy.metrics.units.queuedUpdatesPerSec");
        private final BasicMetricValue mvDispatchedUpdatesPerSec =
                new BasicMetricValue("redundancy.metrics.alarmShelf.dispatchedUpdatesPerSec",
                        "redundancy.metrics.units.dispatchedUpdatesPerSec");

        private final Gauge<Integer> queueSize;
        private final Meter queuedUpdateThroughput;
        private final Meter dispatchedUpdateThroughput;

        /**
         * Added to and drained only under the shelf lock; the metrics gauge reads its size without
         * locking.
         */
        private final ConcurrentLinkedQueue<ShelvedPath> pendingUpdates = new ConcurrentLinkedQueue<>();
        /**
         * Read once when the provider is built, so a later change to the property needs a new
         * provider.
         */
        private final int maxRuntimeUpdates;
        /**
         * Set when the queue hits its cap and cleared by pullFull; volatile because pullPartial
         * reads it outside the lock.
         */
        private volatile boolean fullPullNeeded = false;

        public ShelfRuntimeStateProvider(GatewayContext context, String id) {
            super(context, id);

            MetricRegistry registry = context.getMetricRegistry();

            maxRuntimeUpdates = SystemProps.MAX_ALARM_SHELF_RUNTIME_UPDATES.getValue();

            // Removing before registering forces a fresh meter, since MetricRegistry.meter returns
            // an existing one under the same name; a provider built after a restart therefore does
            // not inherit the old instance's counts.
            registry.remove(METRIC_QUEUED_UPDATE_RATE);
            queuedUpdateThroughput = registry.meter(METRIC_QUEUED_UPDATE_RATE);

            registry.remove(METRIC_DISPATCHED_UPDATE_RATE);
            dispatchedUpdateThroughput = registry.meter(METRIC_DISPATCHED_UPDATE_RATE);

            var metricBuilder = MetricBuilder.newBuilder().registry(registry);

            // Removed so the gauge is rebound to this instance's queue rather than one from an
            // earlier provider.
            registry.remove(METRIC_ID);

            queueSize = metricBuilder.name(METRIC_ID)
                    .units(friendlyName)
                    .getOrAddGauge(pendingUpdates::size);
        }

        /**
         * The MDC tag marks every log line from this provider with its id.
         */
        protected LoggerEx createLogger() {
            return LoggerEx.newBuilder()
                    .mdcContext("redundant-provider",  "alarm-shelf")
                    .build(AlarmShelf.LOG.getName() + ".Redundancy");
        }

        @Override
        public boolean isBidirectional() {
            return true;
        }

        /**
         * True whenever any local update is still queued for the peer.
         */
        protected boolean hasChanges() {
            return !pendingUpdates.isEmpty();
        }

        /**
         * pullPartial relies on this: it expects an empty snapshot from the remote and treats a
         * populated one as a request for a complete diff.
         */
        @Override
        public boolean supportsEmptySnapshots() {
            return true;
        }

        @Override
        public State<RedundancyDiff> pullFull(RedundancySnapshot remoteSnapshot) {
            // A new token for each full pull; it is only adopted after the diff is built.
            VersionToken newVersion = VersionToken.newToken();
            RedundancySnapshot newLocalSnapshot;
            // The snapshot is taken and the queue cleared under the shelf lock, the same lock
            // addRuntimeUpdates uses, so no update can land between them.
            synchronized(AlarmShelf.this) {
                // Regenerating from the live shelf and clearing the queue in one locked step means
                // every queued update is already reflected in the snapshot being diffed.
                newLocalSnapshot = getSnapshot(true);
                // clear any pending updates, as we are doing a full pull
                pendingUpdates.clear();
                fullPullNeeded = false;
            }
            // The diff runs outside the lock so comparing large snapshots does not block register
            // or evaluate.
            var diff = calculateDiff(newLocalSnapshot, remoteSnapshot);

            if (getLogger().isTraceEnabled()) {
                getLogger().tracef("Providing full alarm shelf diff for redundancy. Version=%s, diff=%s",
                        newVersion, diff);
            } else if (getLogger().isDebugEnabled()) {
                getLogger().debugf("Providing full alarm shelf diff for redundancy. Version=%s, diff=%d entries",
                        newVersion, diff.getChangeOps().size());
            }

            // The version is set under the shelf lock, the same lock addRuntimeUpdates uses.
            synchronized(AlarmShelf.this) {
                super.setVersion(newVersion);
            }

            return new State(diff, newVersion);
        }

        /**
         * Each call either refuses while a full pull is pending, falls back to pullFull, or drains
         * the queue into create and delete operations computed against the last saved snapshot.
         */
        @Override
        public State<RedundancyDiff> pullPartial(VersionToken version, RedundancySnapshot snapshot)
                throws RedundancySyncException {

            // The queue is not drained here; the out-of-date state tells the caller to perform a
            // full pull, which clears the flag.
            if (fullPullNeeded) {
                getLogger().debugf("Full transfer of alarm shelf state is needed, will not return alarm shelf updates.");
                return State.outOfDateFullPullPending();
            }

            // cast to the snapshot type this provider works with
            var remoteSnapshot = (BasicRedundancySnapshot)snapshot;

            // a remote that sent a populated snapshot instead of an empty one gets a full diff
            if (!remoteSnapshot.isEmptySnapshot()) {
                getLogger().debug("Remote sent a fully populated snapshot. Will execute full pull and return a complete diff");
                return pullFull(snapshot);
            }

            // batch updates for send to redundancy following this long synchronized block
            List<ShelvedPath> toSend = new LinkedList<>();
            List<UnshelvedPath> toRemove = new LinkedList<>();
            List<RedundancySignature> removeSignatures = new ArrayList<>();
            BasicRedundancySnapshot localSnapshot;

            // start from the snapshot saved the last time a diff was given out and apply the pending updates to it
            synchronized(AlarmShelf.this) {
                // Working from the previously saved snapshot avoids rehashing the whole shelf for
                // each partial pull.
                localSnapshot = (BasicRedundancySnapshot)getPreviousSavedSnapshot();

                ShelvedPath path = null;
                // Polled in FIFO order; unshelve markers go to toRemove and everything else to
                // toSend.
                while ((path = pendingUpdates.poll()) != null) {
                    if (path instanceof UnshelvedPath up) {
                        toRemove.add(up);
                        continue;
                    }

                    toSend.add(path);
                }

                // Create signatures are added before the unshelved ones are removed, so a path
                // shelved and then unshelved in the same batch is absent from the saved snapshot.
                generateSnapshotSignatures(localSnapshot, toSend);

                toRemove.stream().forEach(up -> {
                    removeSignatures.add(localSnapshot.removeSignature(new AlarmSerializationUtil.PathComparable(up.getPath())));
                });

                // put this snapshot into _our_ redundancy cache for next round of diffing
                saveSnapshot(localSnapshot);
            }

            // Operations are built outside the lock, creates first and then deletes.
            List<RedundancyChangeOp> changeOps = new ArrayList<>();

            toSend.forEach(sp -> {
                changeOps.add(new RedundancyChangeOp.CreateOp(sp));
            });

            removeSignatures.forEach(rs -> {
                changeOps.add(new RedundancyChangeOp.DeleteOp(rs));
            });

            // The digest of the updated local snapshot travels with the diff so the peer can check
            // its own result against it.
            var diff = new BasicRedundancyDiff(changeOps, localSnapshot.calculateSnapshotDigest(getId()));

            // Counts operations dispatched, not queue entries polled; the two match except when
            // removeSignature yields several entries.
            dispatchedUpdateThroughput.mark(changeOps.size());
            getLogger().debugf("Providing %d alarm shelf updates", changeOps.size());

            // A partial pull keeps the caller's state id rather than minting a new token.
            return new State(diff, new VersionToken(version.getStateId()));
        }

        @Override
        public void applyFullState(State<RedundancyDiff> state) throws RedundancySyncException {
            getLogger().debugf("Applying alarm shelf full state update from redundancy: %s", state);

            // Applying the diff, saving the snapshot, dropping local pending updates and adopting
            // the received state id happen as one locked step, so no local update can slip in
            // between.
            synchronized(AlarmShelf.this) {
                RedundancySnapshot updatedSnapshot = applyDiff(getPreviousSavedSnapshot(), state.getData());
                saveSnapshot(updatedSnapshot);

                // Local changes still queued are discarded because the received full state
                // replaces them.
                pendingUpdates.clear();

                setVersion(new VersionToken(state.getVersion().getStateId()));
            }
        }

        @Override
        public void applyPartialState(State<RedundancyDiff> state) throws RedundancySyncException {
            // Not locked here; the apply hooks below take the shelf lock themselves.
            RedundancyDiff diff = state.getData();

            // An empty diff is only logged; nothing is applied.
            if (!diff.getChangeOps().isEmpty()) {
                if (getLogger().isTraceEnabled()) {
                    getLogger().tracef("Received the following alarm shelf updates for version %s: '%s'",
                            state.getVersion(), diff);
                } else if (getLogger().isDebugEnabled()) {
                    getLogger().debugf("Received %d alarm shelf updates for version %s",
                            diff.getChangeOps().size(), state.getVersion());
                }
                applyDiff(getPreviousSavedSnapshot(), diff);
            } else {
                getLogger().debugf("Received alarm shelf update for version %s, but diff was empty.", state.getVersion());
            }
        }

        @Override
        public String getFriendlyName() {
            return friendlyName;
        }

        /**
         * Pending updates is the current queue size; the two rates are one-minute moving averages
         * from the meters.
         */
        @Override
        public void appendMetrics(List<MetricValue> values) {
            values.add(mvPendingUpdates.updateValue(queueSize.getValue()));
            values.add(mvQueuedUpdatesPerSec.updateValue(queuedUpdateThroughput.getOneMinuteRate()));
            values.add(mvDispatchedUpdatesPerSec.updateValue(dispatchedUpdateThroughput.getOneMinuteRate()));
        }

        @Override
        public RedundancySnapshot getSnapshot(boolean snapshotRegenerationRequired) {
            long start = System.currentTimeMillis();
            RedundancySnapshot savedSnapshot = getSavedSnapshot();
            if (snapshotRegenerationRequired || savedSnapshot == null) {

                ArrayList<ShelvedPath> paths;

                // Only the copy of the values is taken under the lock; hashing runs outside it.
                synchronized (AlarmShelf.this) {
                    paths = new ArrayList<>(shelved.values());
                }

                BasicRedundancySnapshot snapshot = new BasicRedundancySnapshot(false);
                generateSnapshotSignatures(snapshot, paths);

                // Saved so the next partial pull diffs against this snapshot.
                saveSnapshot(snapshot);

                getLogger().debugf("Generated local alarm shelf snapshot with %d signatures in '%s'",
                        snapshot.getSignatures().size(), FormatUtil.formatDurationSince(start));
                return snapshot;
            } else {
                return savedSnapshot;
            }
        }

        /**
         * The id is the PathComparable used as each signature's key, and the operation carries the
         * live shelf entry as of when the operation is built.
         */
        protected RedundancyChangeOp.CreateOp<ShelvedPath> newCreateOp(Comparable<?> id) {
            var pc = (AlarmSerializationUtil.PathComparable)id;
            return new RedundancyChangeOp.CreateOp<>(shelved.get(pc.getPath()));
        }

        /**
         * Like newCreateOp, but also carries the remote signature being replaced.
         */
        protected RedundancyChangeOp.ModifyOp<ShelvedPath> newModifyOp(Comparable<?> id
                , RedundancySignature remoteSignature) {
            var pc = (AlarmSerializationUtil.PathComparable)id;
            return new RedundancyChangeOp.ModifyOp<>(shelved.get(pc.getPath()), remoteSignature);
        }

        /**
         * Values are extracted outside the lock; only the shelf update runs inside it.
         */
        protected void applyCreateOps(List<RedundancyChangeOp.CreateOp<ShelvedPath>> createOps) {
            var newPaths = createOps.stream()
                    .map(op -> op.getValue())
                    .toList();

            synchronized (AlarmShelf.this) {
                applyUpdate(newPaths);
            }
        }

        /**
         * Modified entries take the same path as created ones: each replaces the entry for its
         * path and joins the group for its expiration.
         */
        protected void applyModifyOps(List<RedundancyChangeOp.ModifyOp<ShelvedPath>> modifyOps) {
            var updatedPaths = modifyOps.stream()
                    .map(op -> op.getValue())
                    .toList();

            synchronized (AlarmShelf.this) {
                applyUpdate(updatedPaths);
            }
        }

        /**
         * Only the shelved map is cleared here; group entries for these paths are left to expire.
         */
        protected void applyDeleteOps(List<RedundancyChangeOp.DeleteOp> deleteOps) {
            synchronized (AlarmShelf.this) {
                List<Path> removed = deleteOps.stream()
                        .map(op -> ((AlarmSerializationUtil.PathComparable)op.getSignature().id()).getPath())
                        .toList();

                removed.forEach(shelved::remove);
                // Live alarms for the removed paths are refreshed so their IsShelved property
                // drops to false.
                updateExistingAlarms(removed);
            }
        }

        /**
         * During a restore the whole batch is skipped. At or over the cap the batch is dropped and
         * a full pull is requested; otherwise it is queued and the redundancy layer is told new
         * data is ready.
         */
        void addRuntimeUpdates(List<ShelvedPath> updates) {
            if (isRestoreInProgress()) {
                getLogger().debugf("Restore operation is currently being performed on the backup, skipping this update.");
                return;
            }

            synchronized(AlarmShelf.this) {
                int currentItemCount = pendingUpdates.size();
                // The cap is checked against the size before adding, so a batch can overshoot it:
                // with a cap of 1000, a size of 999 and a batch of 50, the batch is queued (1049),
                // and the next batch sees 1049 and sets fullPullNeeded.
                if (currentItemCount >= maxRuntimeUpdates) {
                    LogUtil.logOncePerMinute(getLogger(), Level.WARN,
                            String.format("%d pending alarm shelf updates found, which exceeds the max limit. " +
                                            "A full alarm shelf transfer will be performed instead.", currentItemCount));
                    fullPullNeeded = true;
                } else {
                    updates.forEach(pendingUpdates::add);
                    queuedUpdateThroughput.mark(updates.size());
                    setNewDataAvailable();
                }
            }
        }

        /**
         * Queries current alarm status for events whose source or display path is listed, shelved
         * ones included, and recomputes both shelf properties from the shelf. Unlike evaluate, it
         * writes ShelfExpiration as null when not shelved and does not count hits.
         */
        private void updateExistingAlarms(List<Path> paths) {

            AlarmFilter fltr = new AlarmFilterBuilder()
                    .sourceOrDisplayPath(paths)
                    .allowShelved()
                    .build();

            int affected = 0;
            for (AlarmEvent evt : context.getAlarmManager().queryStatus(fltr)) {
                var sp = getFor(evt);
                evt.set((Property) CommonAlarmProperties.IsShelved, sp != null && !sp.isExpired());
                evt.set((Property) CommonAlarmProperties.ShelfExpiration, sp != null && !sp.isExpired() ? sp.getExpiration() : null);
                if (LOG.isTraceEnabled()) {
                    LOG.tracef("Updated alarm event '%s' from redundant state update", evt);
                }
                affected++;
            }

            LOG.debugf("Updated %d alarm events off of redundant state update", affected);
        }

        /**
         * Received entries are stored as given, keeping the peer's user, shelve time and hit
         * count.
         */
        private void applyUpdate(List<ShelvedPath> shelvedPaths) {
            // Sampled once so every entry in the batch is judged against the same instant.
            long now = System.currentTimeMillis();

            List<Path> paths = new ArrayList<>();

            for (var sp : shelvedPaths) {
                long expiration = sp.getExpiration().getTime();
                paths.add(sp.getPath());

                // only add the path to the shelf to time out if it isn't already expired
                if (now < expiration) {
                    AlarmShelf.this.shelved.put(sp.getPath(), sp);
                    List<Path> group = AlarmShelf.this.groups.computeIfAbsent(expiration, k -> new ArrayList<>());
                    group.add(sp.getPath());
                }
            }

            updateExistingAlarms(paths);
        }


        /**
         * Fields are hashed in a fixed order (path, user, expiration, shelve time, hit count); the
         * same values fed in a different order would give a different SHA-256 digest, so both
         * gateways must hash them identically. Because the hit count is included, evaluation hits
         * change a path's signature the next time it is generated.
         */
        private void generateSnapshotSignatures(BasicRedundancySnapshot snapshot, List<ShelvedPath> paths) {
            var digestBuilder = DigestBuilder.sha256();

            for (var sp : paths) {
                updateDigest(digestBuilder, PATH, sp.getPath().toString());
                updateDigest(digestBuilder, USER, sp.getUser().toString());
                updateDigest(digestBuilder, EXPIRATION, sp.getExpiration().getTime());
                updateDigest(digestBuilder, SHELVE_TIME, sp.getShelveTime().getTime());
                updateDigest(digestBuilder, HIT_COUNT, sp.getHitCount());
                snapshot.addSignature(new RedundancySignature(
                        new AlarmSerializationUtil.PathComparable(sp.getPath()), ImmutableBytes.copyOf(digestBuilder.build())));
                if (getLogger().isTraceEnabled()) {
                    getLogger().tracef("Generating alarm shelf snapshot: added snapshot id '%s' and value %s",
                            sp.getPath(), sp);
                }
            }
        }

        /**
         * The property name is only used for the trace message, which is formatted only when
         * digest tracing is enabled; the value alone goes into the hash.
         */
        private static void updateDigest(DigestBuilder digestBuilder, String property, String value) {
            if (digestLogger.isTraceEnabled()) {
                digestLogger.trace("Adding property '%s' value '%s' to digest calculation"
                        .formatted(property, value));
            }
            digestBuilder.update(value);
        }

        /**
         * A long overload so expiration and shelve times reach DigestBuilder's long update rather
         * than a string form.
         */
        private static void updateDigest(DigestBuilder digestBuilder, String property, long value) {
            if (digestLogger.isTraceEnabled()) {
                digestLogger.trace("Adding property '%s' value '%d' to digest calculation"
                        .formatted(property, value));
            }
            digestBuilder.update(value);
        }

        /**
         * An int overload for the hit count, feeding DigestBuilder's int update.
         */
        private static void updateDigest(DigestBuilder digestBuilder, String property, int value) {
            if (digestLogger.isTraceEnabled()) {
                digestLogger.trace("Adding property '%s' value '%d' to digest calculation"
                        .formatted(property, value));
            }
            digestBuilder.update(value);
        }

    }
}
