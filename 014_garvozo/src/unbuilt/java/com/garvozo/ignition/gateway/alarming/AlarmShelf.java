/*
 * Tracks which alarm sources or display paths are shelved and until when, and keeps that state in
 * step with a redundant peer. register adds or removes shelved paths and publishes the change, and
 * evaluate marks an AlarmEvent as shelved with its expiration. Expired entries are pruned lazily
 * when evaluate or getShelvedPaths runs. shelved and groups change together under the object's
 * lock. Publishes made before startup are cached and sent by startup, and the inner provider
 * applies full or partial state received from the peer.
 */
package com.garvozo.ignition.gateway.alarming;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RuntimeStatePayload;
import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class AlarmShelf {
    private static final LoggerEx LOG = AlarmLoggers.Root.createSubLogger("ShelfManager");

    /**
     * Maps an expiration in ms to the paths expiring then, sorted so firstKey is the earliest.
     * register and applyUpdate first strip a path from every bucket, so a path sits in at most one
     * bucket, though buckets can be left empty.
     */
    private final SortedMap<Long, List<Path>> groups = Maps.newTreeMap();
    private final Map<Path, ShelvedPath> shelved = Maps.newConcurrentMap();

    private GatewayContext context;
    private ShelfRuntimeStateProvider runtimeStateProvider = new ShelfRuntimeStateProvider();

    @GuardedBy("this")
    private boolean started;
    @GuardedBy("this")
    private List<Serializable> redundancyPublishCache;

    public AlarmShelf() {
    }

    public void startup(GatewayContext context) {
        this.context = context;
        // The flush runs inside the lock, so no publish can slip in between setting started and
        // emptying the cache.
        context.getRedundancyManager().getRuntimeStateManager().registerRuntimeProvider(runtimeStateProvider);
        // Flush anything published before startup
        synchronized (this) {
            started = true;
            if(redundancyPublishCache != null) {
                redundancyPublishCache.forEach(this::publishToRedundancy);
                redundancyPublishCache = null;
            }
        }
    }

    public void shutdown() {
        // Once started is false, later publishes are cached again instead of posted.
        context.getRedundancyManager().getRuntimeStateManager().unregisterRuntimeProvider(runtimeStateProvider);
        synchronized (this) {
            started = false;
        }
    }

    public synchronized Date register(Collection<Path> paths, QualifiedPath user, int timeoutSeconds) {
        // A zero or negative timeout unshelves. The published payload is then a list of Paths,
        // which the peer's updateState tells apart from a list of ShelvedPaths by its first
        // element.
        if (timeoutSeconds <= 0) {
            // Not shelving anymore; if we have paths remove them
            if (!paths.isEmpty()) {
                for (Path path : paths) {
                    shelved.remove(path);
                    groups.forEach((k, v) -> v.removeIf(p -> p.equals(path)));
                }
                publishToRedundancy(new ArrayList<>(paths));
            }
            return null;
        } else {
            // Compute expiration
            long expiration = System.currentTimeMillis() + ((long)timeoutSeconds) * 1000;
            // Record
            List<ShelvedPath> newSPs = new ArrayList<>();
            // The long cast in the expiration keeps the multiply from overflowing int. For
            // example, 300 seconds gives now + 300000 ms. All paths share that one expiration and
            // so one bucket.
            for (Path path : paths) {
                ShelvedPath sp = new ShelvedPath(path, user, expiration);
                groups.forEach((k, v) -> v.removeIf(p -> p.equals(path)));
                shelved.put(path, sp);
                newSPs.add(sp);
            }
            // Add the paths to the abstract group..we'll evaluate for expiration at query, expired ones aren't used
            List<Path> group = groups.computeIfAbsent(expiration, k -> new ArrayList<>());
            group.addAll(paths);
            Date expirationDate = new Date(expiration);
            LOG.debugf("Registered %d paths to expire on %s.", paths.size(), expirationDate);
            // With an empty paths collection this publishes an empty list, which the receiving
            // updateState treats as an unshelve with nothing to remove.
            publishToRedundancy((Serializable) newSPs);
            return expirationDate;
        }
    }

    protected ShelvedPath getFor(AlarmEvent event) {
        // A shelving on the event's source wins over one on its display path.
        return shelved.containsKey(event.getSource()) ? shelved.get(event.getSource()) :
                shelved.get(event.getDisplayPath());
    }

    public synchronized Date evaluate(AlarmEvent alarmEvent) {
        // Check if alarm is currently shelved
        if (alarmEvent == null) {
            return null;
        }

        // Pruning first drops entries whose expiration has passed before the lookup.
        removeExpiredPaths();

        ShelvedPath shelvedPath = getFor(alarmEvent);
        boolean shelved = shelvedPath != null && !shelvedPath.isExpired();
        alarmEvent.set(CommonAlarmProperties.IsShelved, shelved);
        Date expirationDate = null;
        if (shelved) {
            shelvedPath.incrementHitCount();
            expirationDate = shelvedPath.getExpiration();
        }
        LOG.tracef("AlarmEvent[%s] shelved=%s, expirationDate=%s", alarmEvent.getId(), shelved, expirationDate);
        // ShelfExpiration is set only for a shelved event; for other events the existing value is
        // left as is.
        if (expirationDate != null) {
            alarmEvent.set(CommonAlarmProperties.ShelfExpiration, expirationDate);
        }
        return expirationDate;
    }

    private synchronized void removeExpiredPaths() {
        if (groups.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Clear out shelving that has expired since last evaluation. We're going to assume it expires exactly when it
        // needs to, on the ms mark
        if (now > groups.firstKey()) {
            // Time to prune
            SortedMap<Long, List<Path>> expired = groups.subMap(0L, now);
            for (List<Path> paths : expired.values()) {
                // Remove the paths from the shelved index
                for (Path path : paths){
                    shelved.remove(path);
                }
            }
            // Remove the groups from this time
            expired.clear();
        }
    }

    public synchronized List<ShelvedPath> getShelvedPaths() {
        removeExpiredPaths();
        return new ArrayList<>(shelved.values());
    }

    /**
     * Posts the payload to the redundancy runtime state manager, or caches it until startup.
     *
     * @param payload A Serializable to send to RedundancyManager. More than likely a List
     */
    protected synchronized void publishToRedundancy(Serializable payload) {
        if (started) {
            context.getRedundancyManager().getRuntimeStateManager()
                    .postRuntimeUpdate(runtimeStateProvider.getId(), payload);
        } else {
            redundancyPublishCache = redundancyPublishCache != null ? redundancyPublishCache : new ArrayList<>();
            redundancyPublishCache.add(payload);
        }
    }

    /**
     * Bridges shelf state to the runtime state manager under getId's id. Every change runs while
     * holding the outer AlarmShelf's lock.
     */
    protected class ShelfRuntimeStateProvider implements RuntimeStateProvider {

        @Override
        public String getId() {
            return "_almshelf";
        }

        @Override
        public Serializable getFullState() {
            ArrayList<ShelvedPath> ret;
            // Copy the shelved, don't want to set ourselves up for ConcurrentModification
            synchronized (AlarmShelf.this) {
                ret = new ArrayList<>(shelved.values());
            }
            return ret;
        }

        @Override
        public void setFullState(Serializable state) {
            // Anything other than a List is ignored. A List replaces all shelving, and applyUpdate
            // drops entries that have already expired.
            if (!(state instanceof List)) {
                return;
            }
            synchronized (AlarmShelf.this) {
                LOG.debugf("Applying full state update from redundancy: %s", state);
                // We have to clear all existing state
                groups.clear();
                shelved.clear();
                applyUpdate((List) state);
            }
        }

        @Override
        public void updateState(Serializable update) {
            synchronized (AlarmShelf.this) {
                Serializable payload;
                // Updates may arrive wrapped in a RuntimeStatePayload or bare; both are unwrapped
                // to the same payload.
                if (update instanceof RuntimeStatePayload) {
                    payload = ((RuntimeStatePayload) update).getPayload();
                } else {
                    payload = update;
                }
                if (payload instanceof List) {
                    LOG.debugf("Applying partial update from redundancy: %s", payload);
                    List itms = (List) payload;
                    // The first element decides the kind: ShelvedPaths mean shelve, while other
                    // elements or an empty list mean unshelve. Only shelved is cleared here;
                    // groups keep those paths until their bucket is pruned or they are shelved
                    // again.
                    if (itms.isEmpty() || !(itms.get(0) instanceof ShelvedPath)) {
                        // Clear sources from shelving
                        for (Object o : itms) {
                            shelved.remove(o);
                        }
                        // Partial update of unshelved paths; re-evaluate existing alarms so their shelving flags
                        // are refreshed
                        updateExistingAlarms(itms);
                    } else {
                        applyUpdate(itms);
                    }
                }
            }
        }

        protected void updateExistingAlarms(List paths) {
            // Evaluate whether the shelved paths affect any existing alarms and push update
            AlarmFilter filter = new AlarmFilterBuilder().sourceOrDisplayPath(paths).allowShelved().build();
            int i = 0;
            for (AlarmEvent evt : context.getAlarmManager().queryStatus(filter)) {
                ShelvedPath sp = getFor(evt);
                evt.set(CommonAlarmProperties.IsShelved, sp != null && !sp.isExpired());
                evt.set(CommonAlarmProperties.ShelfExpiration, sp != null && !sp.isExpired() ? sp.getExpiration() : null);
                i += 1;
            }
            LOG.debugf("Updated %d alarm events off of redundant state update", i);
        }

        /**
         * Every entry's path joins the refresh list, so alarms on already-expired entries also get
         * their flags reset; only unexpired entries are stored. Each entry must be a ShelvedPath,
         * or the cast throws ClassCastException.
         */
        protected void applyUpdate(List shelvedPaths) {
            long now = System.currentTimeMillis();
            List<Path> paths = new ArrayList<>();
            for (Object s : shelvedPaths) {
                ShelvedPath sp = (ShelvedPath) s;
                Long expiration = sp.getExpiration().getTime();
                paths.add(sp.getPath());
                if (now < expiration) {
                    groups.forEach((k, v) -> v.removeIf(p -> p.equals(sp.getPath())));
                    shelved.put(sp.getPath(), sp);
                    List<Path> group = groups.computeIfAbsent(expiration, k -> new ArrayList<>());
                    group.add(sp.getPath());
                }
            }
            updateExistingAlarms(paths);
        }
    }
}
