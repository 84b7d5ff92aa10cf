/*
 * Keeps project resource collections in step between the two Gateways of a redundancy pair,
 * limited to projects the project manager reports as mutable. After init registers it on the
 * project manager, each added, deleted or updated mutable project seen on the master raises
 * pendingUpdatesCount, marks the queued meter and requests a sync. getSnapshot takes one snapshot
 * per mutable project. The pull methods delegate to the inherited pull, move the pending count
 * into the dispatched meter and reset it. Received state goes to the inherited applyState, and
 * appendMetrics reports the gauge and both meter rates.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionChangeEvent;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.SyncController;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Synchronizes project data for the Projects synchronization provider within an Ignition Redundancy pair. Supports
 * retrieval of the current state for synchronization, and also lets a newer state apply to this Gateway.
 */
public class ProjectSynchronizer extends AbstractResourceSynchronizer implements ResourceCollectionListener {

    /**
     * Used as the base-class identifier and as the MDC value in createLogger.
     */
    public static final String ID = "projects";


    private static final String FRIENDLY_NAME = BundleUtil.i18n("redundancy.metrics.projects.sysName");

    // Metrics name constants
    private static final String PENDING_UPDATES_METRIC_NAME = "redundancy.runtime-updates.projects.pendingUpdates";
    private static final String METRIC_QUEUED_UPDATE_RATE = "redundancy.runtime-updates.projects.queuedUpdatesPerSec";
    private static final String METRIC_DISPATCHED_UPDATE_RATE = "redundancy.runtime-updates.projects.dispatchedUpdatesPerSec";

    // Metrics
    private final Gauge<Integer> queueSizeGauge;
    private final Meter queuedUpdateMeter;
    private final Meter dispatchedUpdateMeter;
    /**
     * Counts accepted project changes since the last successful pull; the gauge lambda reads it
     * live.
     */
    private int pendingUpdatesCount = 0;

    private final BasicMetricValue mvPendingUpdates = new BasicMetricValue(
            "redundancy.metrics.projects.pendingUpdates",
            "redundancy.metrics.units.pendingUpdates"
    );
    private final BasicMetricValue mvQueuedUpdatesPerSec = new BasicMetricValue(
            "redundancy.metrics.projects.queuedUpdatesPerSec",
            "redundancy.metrics.units.queuedUpdatesPerSec"
    );
    private final BasicMetricValue mvDispatchedUpdatesPerSec = new BasicMetricValue(
            "redundancy.metrics.projects.dispatchedUpdatesPerSec",
            "redundancy.metrics.units.dispatchedUpdatesPerSec"
    );


    public ProjectSynchronizer(GatewayContext context) {
        super(context, ID);

        MetricRegistry registry = context.getMetricRegistry();
        MetricBuilder metricBuilder = MetricBuilder.newBuilder().registry(registry);

        // Drop any previously registered metric before registering a fresh one.
        registry.remove(PENDING_UPDATES_METRIC_NAME);
        // The old gauge is removed first; the lambda then reads this instance's field on every
        // gauge read.
        queueSizeGauge = metricBuilder.name(PENDING_UPDATES_METRIC_NAME).units(FRIENDLY_NAME).getOrAddGauge(() -> pendingUpdatesCount);

        registry.remove(METRIC_QUEUED_UPDATE_RATE);
        queuedUpdateMeter = registry.meter(METRIC_QUEUED_UPDATE_RATE);

        registry.remove(METRIC_DISPATCHED_UPDATE_RATE);
        dispatchedUpdateMeter = registry.meter(METRIC_DISPATCHED_UPDATE_RATE);

    }

    @Override
    public void init(SyncController controller) {
        super.init(controller);
        // Project events are delivered only after this registration.
        getContext().getProjectManager().addListener(this);
    }

    @Override
    protected VersionToken initializeVersion() {
        // A fresh random token is drawn on every call.
        VersionToken versionToken = new VersionToken(UUID.randomUUID().toString());
        getLogger().debugf("ProjectSynchronizer version initialized to '%s'", versionToken);
        return versionToken;
    }

    @Override
    protected LoggerEx createLogger() {
        return LoggerEx.newBuilder()
                .eventSystem("redundancy")
                .mdcContext("redundant-provider", ProjectSynchronizer.ID)
                .build("Redundancy.StateMonitoring.SyncProviders.Projects");
    }

    @Override
    public String getFriendlyName() {
        return FRIENDLY_NAME;
    }


    @Override
    public State<RedundancyResourceDiff> pullFull(@Nullable RedundancySnapshot snapshot) throws RedundancySyncException {
        // The snapshot is marked @Nullable; casting null gives null without an exception, and that
        // null is passed on to pull.
        RedundancyResourceSnapshot resourceSnapshot = (RedundancyResourceSnapshot) snapshot;
        State<RedundancyResourceDiff> diff = pull(resourceSnapshot);
        // Example: two project edits since the last pull mark the dispatched meter by 2 and reset
        // the count to 0; if pull throws, both steps are skipped.
        dispatchedUpdateMeter.mark(pendingUpdatesCount);
        pendingUpdatesCount = 0;
        return diff;
    }

    @Override
    public State<RedundancyResourceDiff> pullPartial(VersionToken version, @Nullable RedundancySnapshot snapshot) throws RedundancySyncException {
        RedundancyResourceSnapshot resourceSnapshot = (RedundancyResourceSnapshot) snapshot;
        State<RedundancyResourceDiff> diff = pull(resourceSnapshot);
        dispatchedUpdateMeter.mark(pendingUpdatesCount);
        pendingUpdatesCount = 0;
        return diff;
    }


    @Override
    public void applyFullState(State<RedundancyResourceDiff> state) throws RedundancySyncException {
        // Full and partial state go through the same applyState.
        applyState(state);
    }

    @Override
    public void applyPartialState(State<RedundancyResourceDiff> state) throws RedundancySyncException {
        applyState(state);
    }

    @Override
    public void collectionAdded(ResourceCollectionChangeEvent event) {
        // The event counts only when redundancy is on, this node is master and the named project
        // is mutable; the other two change handlers below apply the same three checks.
        if (getContext().getRedundancyManager().isRedundancyEnabled() &&
                isMaster() &&
                getContext().getProjectManager().isMutable(event.getName()))
        {
            getLogger().debug("Project \'%s\' added.".formatted(event.getName()));
            // Each accepted event adds one to the pending count and one mark to the queued meter,
            // then flags new data before asking for a sync.
            pendingUpdatesCount++;
            queuedUpdateMeter.mark();
            setNewDataAvailable();
            requestSync();
        }
    }

    @Override
    public void collectionDeleted(ResourceCollectionChangeEvent event) {
        // Same gate as collectionAdded; isMutable is asked about a project that has just been
        // deleted.
        if (getContext().getRedundancyManager().isRedundancyEnabled() &&
                isMaster() &&
                getContext().getProjectManager().isMutable(event.getName()))
        {
            getLogger().debug("Project \'%s\' deleted.".formatted(event.getName()));
            pendingUpdatesCount++;
            queuedUpdateMeter.mark();
            setNewDataAvailable();
            requestSync();
        }
    }

    @Override
    public void collectionUpdated(ResourceCollectionChangeEvent event) {
        if (getContext().getRedundancyManager().isRedundancyEnabled() &&
                isMaster() &&
                getContext().getProjectManager().isMutable(event.getName()))
        {
            getLogger().debug("Project \'%s\' modified.".formatted(event.getName()));
            pendingUpdatesCount++;
            queuedUpdateMeter.mark();
            setNewDataAvailable();
            requestSync();
        }
    }

    @Override
    public void appendMetrics(List<MetricValue> metrics) {
        // Add the metrics for this instance to our return list
        metrics.add(mvPendingUpdates.updateValue(queueSizeGauge.getValue()));
        // One-minute rates are exponentially weighted events per second.
        metrics.add(mvQueuedUpdatesPerSec.updateValue(queuedUpdateMeter.getOneMinuteRate()));
        metrics.add(mvDispatchedUpdatesPerSec.updateValue(dispatchedUpdateMeter.getOneMinuteRate()));
    }

    /**
     * The flag is not consulted; snapshots are rebuilt on every call.
     */
    @Override
    public RedundancySnapshot getSnapshot(boolean snapshotRegenerationRequired) throws RedundancySyncException {
        List<Snapshot> snapshots = new ArrayList<>();
        ProjectManager projectManager = getContext().getProjectManager();

        for (String projectName : projectManager.getNames()) {
            try {
                // Projects that are not mutable are skipped silently, so they never appear in the
                // snapshot.
                if (projectManager.isMutable(projectName)) {
                    RuntimeResourceCollection project = projectManager.find(projectName)
                            .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName));
                    // Only a snapshot whose collection name equals the project name is used; if
                    // none matches, the same not-found exception is thrown.
                    Snapshot snapshot = project.getSnapshots().stream()
                            .filter(s -> s.getResourceCollectionName().equals(projectName))
                            .findFirst()
                            .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName));
                    snapshots.add(snapshot);
                }
            } catch (ResourceCollectionNotFoundException e) {
                // Only not-found failures are wrapped with the project name; any other exception
                // propagates unchanged and aborts the snapshot.
                throw new RedundancySyncException("Project '%s' not found".formatted(projectName), e);
            }
        }

        return new RedundancyResourceSnapshot(snapshots);
    }

    /**
     * Retrieves the set of local projects that are valid for this provider.
     */
    @Override
    public Set<String> getLocalCollections() {
        ProjectManager projectManager = getContext().getProjectManager();
        // Applies the same isMutable filter as getSnapshot, so the local names match the projects
        // that are snapshotted.
        return projectManager.getNames().stream()
                .filter(projectManager::isMutable)
                .collect(Collectors.toSet());
    }

    /**
     * Extracts collection names from remote snapshots.
     *
     * @param remoteSnapshots set of snapshots received from the remote Gateway
     * @return set of valid collection names to compare
     */
    @Override
    public Set<String> getRemoteCollections(Set<Snapshot> remoteSnapshots) {
        // Unlike the configuration provider, no names are filtered out; every remote collection
        // name is compared.
        return remoteSnapshots.stream()
                .map(Snapshot::getResourceCollectionName)
                .collect(Collectors.toSet());
    }

    /**
     * Returns the project manager.
     */
    @Override
    public ResourceCollectionManager getCollectionManager() {
        // The base class works on collections through this manager.
        return getContext().getProjectManager();
    }

}
