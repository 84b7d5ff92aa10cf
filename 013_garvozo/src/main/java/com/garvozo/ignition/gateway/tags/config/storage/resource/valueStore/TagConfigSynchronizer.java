/*
 * Synchronizes tag and type definition resources of the core collection between redundant nodes
 * and reports queue metrics for this work. Change events from the configuration manager arrive
 * through the listener callbacks. On an enabled master, an event counts as a pending update only
 * when a tag storage push caused it; each such event marks new data and asks for a sync. Partial
 * and full pulls both build a diff from the peer's snapshot against the filtered local collection,
 * and the pending count then moves into the dispatched meter. Received states go to the
 * superclass's applyState.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionChangeEvent;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.AbstractResourceSynchronizer;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.RedundancyResourceDiff;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.RedundancyResourceSnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManager;
import com.garvozo.ignition.gateway.tags.config.TagResourceTypes;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagStorageManager;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the tag configuration (tag and UDT definition resources of the "core" collection) of a
 * redundant pair in step. It is the counterpart of the configuration resource synchronizer, which
 * leaves these resources out: tag configuration changes often, so it is synchronized on its own.
 * <p>
 * The master requests a synchronization whenever a tag provider's storage pushes a change; the
 * redundancy manager adds this object as a listener of the configuration manager.
 */
public class TagConfigSynchronizer extends AbstractResourceSynchronizer implements ResourceCollectionListener {

    public static final String ID = "tag-config";

    private static final String COLLECTION = "core";

    /**
     * Only tag and UDT definitions.
     */
    public static final ResourceFilter TAG_INCLUDE_FILTER = ResourceFilter.newBuilder()
        .addResourceType(TagResourceTypes.TAG_DEFINITION)
        .addResourceType(TagResourceTypes.TYPE_DEFINITION)
        .build();

    private static final String FRIENDLY_NAME = BundleUtil.i18n("redundancy.metrics.tags.sysName");

    private static final String PENDING_UPDATES_METRIC_NAME = "redundancy.runtime-updates.tags.pendingUpdates";
    private static final String METRIC_QUEUED_UPDATE_RATE = "redundancy.runtime-updates.tags.queuedUpdatesPerSec";
    private static final String METRIC_DISPATCHED_UPDATE_RATE = "redundancy.runtime-updates.tags.dispatchedUpdatesPerSec";

    /**
     * This counts the queued change events since the last successful pull. The gauge registered in
     * the constructor reads it, and pullAndCount resets it.
     */
    private final AtomicInteger pendingUpdatesCount = new AtomicInteger();
    private final Meter queuedUpdateMeter;
    private final Meter dispatchedUpdateMeter;

    private final BasicMetricValue mvPendingUpdates = new BasicMetricValue(
        "redundancy.metrics.tags.pendingUpdates",
        "redundancy.metrics.units.pendingUpdates"
    );
    private final BasicMetricValue mvQueuedUpdatesPerSec = new BasicMetricValue(
        "redundancy.metrics.tags.queuedUpdatesPerSec",
        "redundancy.metrics.units.queuedUpdatesPerSec"
    );
    private final BasicMetricValue mvDispatchedUpdatesPerSec = new BasicMetricValue(
        "redundancy.metrics.tags.dispatchedUpdatesPerSec",
        "redundancy.metrics.units.dispatchedUpdatesPerSec"
    );

    public TagConfigSynchronizer(GatewayContext context) {
        super(context, ID);

        MetricRegistry registry = context.getMetricRegistry();
        registry.remove(PENDING_UPDATES_METRIC_NAME);
        // An existing metric of the same name is removed first, because MetricRegistry.register
        // throws when the name is already taken; a newly built synchronizer therefore replaces an
        // older one's gauge.
        registry.register(PENDING_UPDATES_METRIC_NAME, (com.codahale.metrics.Gauge<Integer>) pendingUpdatesCount::get);

        registry.remove(METRIC_QUEUED_UPDATE_RATE);
        // The old meter is removed first, so that meter() creates a new one instead of returning
        // the previous instance's meter with its rates.
        queuedUpdateMeter = registry.meter(METRIC_QUEUED_UPDATE_RATE);

        registry.remove(METRIC_DISPATCHED_UPDATE_RATE);
        dispatchedUpdateMeter = registry.meter(METRIC_DISPATCHED_UPDATE_RATE);
    }

    @Override
    protected VersionToken initializeVersion() {
        // Each initialization gets a new random id as its version.
        VersionToken versionToken = new VersionToken(UUID.randomUUID().toString());
        getLogger().debugf("TagConfigSynchronizer version initialized to '%s'", versionToken);
        return versionToken;
    }

    @Override
    protected LoggerEx createLogger() {
        return LoggerEx.newBuilder()
            .eventSystem("redundancy")
            .mdcContext("redundant-provider", ID)
            .build("Redundancy.StateMonitoring.SyncProviders.TagConfig");
    }

    @Override
    public String getFriendlyName() {
        return FRIENDLY_NAME;
    }

    @Override
    public void appendMetrics(List<MetricValue> metrics) {
        metrics.add(mvPendingUpdates.updateValue(pendingUpdatesCount.get()));
        // Both rates are Dropwizard one-minute, exponentially weighted events per second.
        metrics.add(mvQueuedUpdatesPerSec.updateValue(queuedUpdateMeter.getOneMinuteRate()));
        metrics.add(mvDispatchedUpdatesPerSec.updateValue(dispatchedUpdateMeter.getOneMinuteRate()));
    }

    @Override
    public RedundancySnapshot getSnapshot(boolean snapshotRegenerationRequired) throws RedundancySyncException {
        try {
            // The filter narrows the core collection to tag and type definitions, so the snapshot
            // covers only those resources.
            ResourceCollection tagResources = getCollectionManager()
                .find(COLLECTION, TAG_INCLUDE_FILTER)
                .orElseThrow(() -> new ResourceCollectionNotFoundException(COLLECTION));
            // Only the first snapshot is used; a collection with no snapshots ends up as a sync
            // exception.
            Snapshot snapshot = tagResources.getSnapshots().stream()
                .findFirst()
                .orElseThrow(() -> new Exception("No snapshot found for resource collection '%s'".formatted(COLLECTION)));
            return new RedundancyResourceSnapshot(List.of(snapshot));
        } catch (Exception e) {
            throw new RedundancySyncException(
                "Unable to get tag configuration snapshot for resource collection '%s'".formatted(COLLECTION), e);
        }
    }

    /**
     * Builds the tag changes the peer needs, from the peer's snapshot of the tag resources.
     */
    @Override
    protected State<RedundancyResourceDiff> pull(RedundancyResourceSnapshot remoteSnapshot) throws RedundancySyncException {
        getLogger().debugf("[%s] pull() is starting..", getId());
        // The local snapshot is needed here only for the digest attached to the diff.
        RedundancyResourceSnapshot localSnapshot = (RedundancyResourceSnapshot) getSnapshot(true);

        // Snapshots of other collections are dropped, so the pull compares core snapshots only.
        List<Snapshot> remoteSnapshots = remoteSnapshot.getResourceSnapshots().stream()
            .filter(snapshot -> COLLECTION.equals(snapshot.getResourceCollectionName()))
            .toList();

        RedundancyResourceDiff diff;
        try {
            // The collection manager computes the filtered change operations against the peer's
            // core snapshots. The diff is then labelled with the local snapshot digest, computed
            // under this synchronizer's id.
            diff = new RedundancyResourceDiff(
                getCollectionManager().pull(remoteSnapshots, TAG_INCLUDE_FILTER),
                localSnapshot.calculateSnapshotDigest(getId())
            );
        } catch (PullException e) {
            throw new RedundancySyncException("PullException thrown", e);
        }

        // Change operations are totalled only when debug logging is on, which avoids walking the
        // diff otherwise.
        if (getLogger().isDebugEnabled()) {
            int changeOps = diff.getResourceDiffs().stream()
                .mapToInt(resourceDiff -> resourceDiff.getChangeOperations().size())
                .sum();
            getLogger().debugf("[%s] Providing redundant tag diff. Local snapshot='%s', diff contains %d entries.",
                getId(), diff.getManifestDigest(), changeOps);
        }

        // The state carries a clone of the current version, so the sent token does not share the
        // held one.
        return new State<>(diff, VersionToken.cloneVersion(getVersion()));
    }

    @Override
    public State<RedundancyResourceDiff> pullPartial(VersionToken version, RedundancySnapshot snapshot) throws RedundancySyncException {
        // Partial and full pulls take the same path: each computes a diff from the peer's
        // snapshot.
        return pullAndCount((RedundancyResourceSnapshot) snapshot);
    }

    @Override
    public State<RedundancyResourceDiff> pullFull(RedundancySnapshot snapshot) throws RedundancySyncException {
        return pullAndCount((RedundancyResourceSnapshot) snapshot);
    }

    private State<RedundancyResourceDiff> pullAndCount(RedundancyResourceSnapshot snapshot) throws RedundancySyncException {
        State<RedundancyResourceDiff> diff = pull(snapshot);
        // getAndSet(0) moves the count into the dispatched meter in one step; for example, 3
        // queued events mark 3, and events arriving afterwards count toward the next pull. If pull
        // throws, this line is never reached and the count is kept.
        dispatchedUpdateMeter.mark(pendingUpdatesCount.getAndSet(0));
        return diff;
    }

    @Override
    public void applyPartialState(State<RedundancyResourceDiff> state) throws RedundancySyncException {
        applyState(state);
    }

    @Override
    public void applyFullState(State<RedundancyResourceDiff> state) throws RedundancySyncException {
        applyState(state);
    }

    @Override
    public void collectionAdded(ResourceCollectionChangeEvent event) {
        onCollectionEvent(event, "added");
    }

    @Override
    public void collectionDeleted(ResourceCollectionChangeEvent event) {
        onCollectionEvent(event, "deleted");
    }

    @Override
    public void collectionUpdated(ResourceCollectionChangeEvent event) {
        onCollectionEvent(event, "updated");
    }

    /**
     * Only changes pushed by a tag provider's storage, on the master of an enabled pair, ask for a
     * synchronization.
     */
    private void onCollectionEvent(ResourceCollectionChangeEvent event, String action) {
        // The guard clauses are listed in order: redundancy enabled, this node is master, the core
        // collection, and a storage push.
        if (!getContext().getRedundancyManager().isRedundancyEnabled()
            || !isMaster()
            || !COLLECTION.equals(event.getName())
            || !isTagConfig(event)) {
            return;
        }

        getLogger().debugf("Tag configuration in resource collection '%s' %s.", event.getName(), action);

        // The pending gauge and the queued meter both grow by one for each accepted event.
        pendingUpdatesCount.incrementAndGet();
        queuedUpdateMeter.mark();

        setNewDataAvailable();
        // New data is flagged before the sync request, so the requested sync sees that changes are
        // available.
        requestSync();
    }

    private boolean isTagConfig(ResourceCollectionChangeEvent event) {
        // Only a PushContext context object passes; an event with no context object counts as not
        // tag configuration.
        return event.getContextObject()
            .map(o -> o instanceof ResourceTagStorageManager.PushContext)
            .orElse(false);
    }

    /**
     * Only the core collection is compared; it always exists on both nodes.
     */
    @Override
    public Set<String> getLocalCollections() {
        return Set.of();
    }

    @Override
    public Set<String> getRemoteCollections(Set<Snapshot> remoteSnapshots) {
        return Set.of();
    }

    @Override
    public ResourceCollectionManager getCollectionManager() {
        // The configuration manager serves both for finding the snapshot and for computing the
        // pull diff.
        return getContext().getConfigurationManager();
    }
}
