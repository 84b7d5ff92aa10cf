/*
 * Keeps configuration resource collections in step between the two Gateways of a redundancy pair.
 * Once init has registered it on the configuration manager, each qualifying collection change
 * raises pendingUpdatesCount, marks the queued meter and asks the base class to sync. getSnapshot
 * gathers one snapshot for "core" and one for each mode. The pull methods delegate to the
 * inherited pull, then move the pending count into the dispatched meter and reset it. The apply
 * methods hand received state straight to the inherited applyState, and appendMetrics reports the
 * gauge and both meter rates.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionChangeEvent;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.SyncController;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManager;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagStorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Synchronizes configuration data between redundant Gateways in an Ignition Redundancy pair. Provides functionality for
 * pulling the current state, applying received updates, and generating a snapshot.
 */
public class ConfigResourceSynchronizer extends AbstractResourceSynchronizer implements ResourceCollectionListener {

    /**
     * Passed to the base constructor and also used as the MDC value in createLogger, so log lines
     * and the provider share one identifier.
     */
    public static final String ID = "config-resource";


    /**
     * Resolved once from the bundle; it is both the friendly name and the units label of the
     * pending-updates gauge.
     */
    private static final String FRIENDLY_NAME = BundleUtil.i18n("redundancy.metrics.config.sysName");

    // Metrics name constants
    private static final String PENDING_UPDATES_METRIC_NAME = "redundancy.runtime-updates.config.pendingUpdates";
    /**
     * Registry names for the two meters; the constructor removes each name before re-creating it,
     * so a new instance never inherits counts from an earlier one.
     */
    private static final String METRIC_QUEUED_UPDATE_RATE = "redundancy.runtime-updates.config.queuedUpdatesPerSec";
    private static final String METRIC_DISPATCHED_UPDATE_RATE = "redundancy.runtime-updates.config.dispatchedUpdatesPerSec";

    // Metrics
    private final Gauge<Integer> queueSizeGauge;
    /**
     * Marked once per change accepted by onCollectionEvent.
     */
    private final Meter queuedUpdateMeter;
    /**
     * Marked in bulk by the pull methods, by the number of changes pending at that moment.
     */
    private final Meter dispatchedUpdateMeter;
    /**
     * Raised by onCollectionEvent and set back to 0 after each pull that returns normally; the
     * gauge lambda reads this field directly, so the gauge always shows its current value.
     */
    private int pendingUpdatesCount = 0;

    /**
     * These holders are reused; appendMetrics overwrites their value on every call instead of
     * building new objects.
     */
    private final BasicMetricValue mvPendingUpdates = new BasicMetricValue(
            "redundancy.metrics.config.pendingUpdates",
            "redundancy.metrics.units.pendingUpdates"
    );

    private final BasicMetricValue mvQueuedUpdatesPerSec = new BasicMetricValue(
            "redundancy.metrics.config.queuedUpdatesPerSec",
            "redundancy.metrics.units.queuedUpdatesPerSec"
    );

    private final BasicMetricValue mvDispatchedUpdatesPerSec = new BasicMetricValue(
            "redundancy.metrics.config.dispatchedUpdatesPerSec",
            "redundancy.metrics.units.dispatchedUpdatesPerSec"
    );

    public ConfigResourceSynchronizer(GatewayContext context) {
        super(context, ID);

        MetricRegistry registry = context.getMetricRegistry();
        MetricBuilder metricBuilder = MetricBuilder.newBuilder().registry(registry);

        // Drop any previously registered metric before registering a fresh one.
        registry.remove(PENDING_UPDATES_METRIC_NAME);
        // The lambda captures this instance, so the gauge reads pendingUpdatesCount live rather
        // than a copy taken here.
        queueSizeGauge = metricBuilder.name(PENDING_UPDATES_METRIC_NAME).units(FRIENDLY_NAME).getOrAddGauge(() -> pendingUpdatesCount);

        registry.remove(METRIC_QUEUED_UPDATE_RATE);
        // The name was just removed, so registry.meter creates a fresh meter instead of returning
        // an old one.
        queuedUpdateMeter = registry.meter(METRIC_QUEUED_UPDATE_RATE);

        registry.remove(METRIC_DISPATCHED_UPDATE_RATE);
        dispatchedUpdateMeter = registry.meter(METRIC_DISPATCHED_UPDATE_RATE);


    }

    @Override
    public void init(SyncController controller) {
        super.init(controller);
        // Change events reach onCollectionEvent only after this registration; constructing the
        // object alone does not subscribe it.
        getContext().getConfigurationManager().addListener(this);
    }

    @Override
    protected VersionToken initializeVersion() {
        // A new random UUID is drawn on every call, so each initialization yields a token that
        // differs from any earlier one.
        VersionToken versionToken = new VersionToken(UUID.randomUUID().toString());
        getLogger().debugf("ConfigResourceSynchronizer version initialized to '%s'", versionToken);
        return versionToken;
    }

    @Override
    protected LoggerEx createLogger() {
        return LoggerEx.newBuilder()
                .eventSystem("redundancy")
                .mdcContext("redundant-provider", ConfigResourceSynchronizer.ID)
                .build("Redundancy.StateMonitoring.SyncProviders.ConfigResource");
    }

    @Override
    public String getFriendlyName() {
        return FRIENDLY_NAME;
    }

    @Override
    public void appendMetrics(List<MetricValue> metrics) {
        // Add the metrics for this instance to our return list
        metrics.add(mvPendingUpdates.updateValue(queueSizeGauge.getValue()));
        // The one-minute rate of a Codahale Meter is an exponentially weighted average of events
        // per second, so it decays toward 0 when no changes arrive.
        metrics.add(mvQueuedUpdatesPerSec.updateValue(queuedUpdateMeter.getOneMinuteRate()));
        metrics.add(mvDispatchedUpdatesPerSec.updateValue(dispatchedUpdateMeter.getOneMinuteRate()));

    }

    /**
     * The snapshotRegenerationRequired flag is not consulted; the snapshot is rebuilt from the
     * current collections on every call.
     */
    @Override
    public RedundancySnapshot getSnapshot(boolean snapshotRegenerationRequired) throws RedundancySyncException {
        // Collect snapshots for each resource collection
        List<Snapshot> snapshots = new ArrayList<>();

        try {
            // Only "core" is looked up with TAG_EXCLUDE_FILTER; a missing collection becomes
            // ResourceCollectionNotFoundException and is wrapped below.
            ResourceCollection coreResources = getContext()
                    .getConfigurationManager()
                    .find("core", TAG_EXCLUDE_FILTER)
                    .orElseThrow(() -> new ResourceCollectionNotFoundException("core"));
            // Only the first snapshot of the collection is kept; an empty list fails the whole
            // call.
            Snapshot snapshot = coreResources.getSnapshots().stream()
                    .findFirst()
                    .orElseThrow(() -> new Exception("No snapshot found for resource collection \'core\'"));
            snapshots.add(snapshot);
        } catch (Exception e) {
            throw new RedundancySyncException(
                    "Unable to get snapshot for resource collection \'core\'", e);
        }

        Set<String> modes = getContext().getConfigurationManager().getModes();

        // "core" is added first and then the modes in set order; a failure on any one mode aborts
        // the snapshot, and no partial list is returned.
        for (var userMode : modes) {
            try {
                ResourceCollection userResources = getContext()
                        .getConfigurationManager()
                        .find(userMode)
                        .orElseThrow(() -> new ResourceCollectionNotFoundException(userMode));
                Snapshot snapshot = userResources.getSnapshots().stream()
                        .findFirst()
                        .orElseThrow(() -> new Exception("No snapshot found for resource collection \'%s\'".formatted(userMode)));
                snapshots.add(snapshot);
            } catch (Exception e) {
                throw new RedundancySyncException(
                        "Unable to get snapshot for resource collection \'%s\'".formatted(userMode), e);
            }
        }

        return new RedundancyResourceSnapshot(snapshots);
    }

    @Override
    public State<RedundancyResourceDiff> pullPartial(VersionToken version, RedundancySnapshot snapshot) throws RedundancySyncException {
        // The cast assumes the caller passes a RedundancyResourceSnapshot; any other type throws
        // ClassCastException before pull runs.
        RedundancyResourceSnapshot resourceSnapshot = (RedundancyResourceSnapshot) snapshot;
        State<RedundancyResourceDiff> diff = pull(resourceSnapshot);
        // Example: three accepted changes since the last pull mark the dispatched meter by 3 and
        // reset the count, so the gauge then reads 0; if pull throws, neither step runs and the
        // count carries over.
        dispatchedUpdateMeter.mark(pendingUpdatesCount);
        pendingUpdatesCount = 0;
        return diff;
    }

    @Override
    public State<RedundancyResourceDiff> pullFull(RedundancySnapshot snapshot) throws RedundancySyncException {
        RedundancyResourceSnapshot resourceSnapshot = (RedundancyResourceSnapshot) snapshot;
        State<RedundancyResourceDiff> diff = pull(resourceSnapshot);
        dispatchedUpdateMeter.mark(pendingUpdatesCount);
        pendingUpdatesCount = 0;
        return diff;
    }

    @Override
    public void applyPartialState(State<RedundancyResourceDiff> state) throws RedundancySyncException {
        // Partial and full application take the same path; the difference lies only in which state
        // the peer sends.
        applyState(state);
    }

    @Override
    public void applyFullState(State<RedundancyResourceDiff> state) throws RedundancySyncException {
        applyState(state);
    }

    private static final Set<String> EXCLUDED_COLLECTIONS = Set.of("local", "external", "system");
    /**
     * Any name outside EXCLUDED_COLLECTIONS counts as roaming; for example "core" passes, while
     * "local" is ignored.
     */
    private static boolean isRoaming(ResourceCollectionChangeEvent event) {
        return !EXCLUDED_COLLECTIONS.contains(event.getName());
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

    private void onCollectionEvent(ResourceCollectionChangeEvent event, String action) {
        // Changes are counted only when redundancy is on, the collection is roaming, this node is
        // master and the change did not come from tag configuration storage; otherwise the event
        // is dropped without touching any counter.
        if (!redundancyEnabled() || !isRoaming(event) || !isMaster() || isTagConfig(event)) {
            return;
        }

        getLogger().debugf("Internal resource collection '%s' %s.", event.getName(), action);

        pendingUpdatesCount++;
        queuedUpdateMeter.mark();

        // New data is flagged before the sync request, so the request is made with the flag
        // already set.
        setNewDataAvailable();
        requestSync();
    }

    private boolean redundancyEnabled() {
        return getContext().getRedundancyManager().isRedundancyEnabled();
    }

    /*
    check if the change was pushed by the tag configuration storage
     */
    private boolean isTagConfig(ResourceCollectionChangeEvent event) {
        // An event without a context object yields false, so it is treated as an ordinary
        // configuration change.
        return event.getContextObject()
                .map(o -> o instanceof ResourceTagStorageManager.PushContext)
                .orElse(false);
    }



    /**
     * Retrieves the set of local collections that are valid for this provider.
     */
    @Override
    public Set<String> getLocalCollections() {
        // Every mode name is returned; "core" is handled separately by getSnapshot.
        return getContext().getConfigurationManager().getModes();
    }

    /**
     * Extracts collection names from remote snapshots, excluding "core".
     *
     * @param remoteSnapshots set of snapshots received from the remote Gateway
     * @return set of valid collection names to compare
     */
    @Override
    public Set<String> getRemoteCollections(Set<Snapshot> remoteSnapshots) {
        // "core" is always in this provider's snapshot, so it is dropped here and only the
        // remaining collection names are compared.
        return remoteSnapshots.stream()
                .map(Snapshot::getResourceCollectionName)
                .filter(collectionName -> !collectionName.equals("core"))
                .collect(Collectors.toSet());
    }

    /**
     * Returns the configuration resource manager.
     */
    @Override
    public ResourceCollectionManager getCollectionManager() {
        return getContext().getConfigurationManager();
    }

}
