package com.garvozo.ignition.drivers.mitsubishi.opcua;

import com.garvozo.ignition.drivers.mitsubishi.MitsubishiTcpDevice;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.diagnostics.requests.TimedScheduledRequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingGroup;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.ScheduledRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;

/**
 * Maintains the state for all active subscriptions and handles the creation of scheduled requests based on the optimal
 * request generator results.
 * <p>
 * For any incoming change to active subscriptions, requests are canceled then new requests are created, optimized,
 * scheduled, and offered.
 */
public class MitsubishiSubscriptionModel {

    private final MitsubishiTcpDevice device;
    private final MelsecSeries series;
    private final SamplingDiagnosticsBus samplingDiagnosticsBus;
    /**
     * Keyed by the DataItem itself, so re-adding a modified item replaces its old entry instead of
     * duplicating it.
     */
    private final Map<DataItem, MitsubishiSubscriptionItem> subscribedItems;
    /**
     * Holds every request offered to the executor by the last rebuild, so the next rebuild can
     * cancel all of them before offering new ones.
     */
    private final List<ScheduledRequest> currentSchedule;

    public MitsubishiSubscriptionModel(MitsubishiTcpDevice device) {
        this.device = device;
        this.series = device.getDeviceConfig().deviceSettings().series();
        this.samplingDiagnosticsBus = device.getSamplingDiagnosticsBus();
        this.subscribedItems = new HashMap<>();
        this.currentSchedule = new ArrayList<>();
    }

    /**
     * Adds newly created data items to the schedule.
     * <p>
     * After updating the schedule, the monitored items are optimized as necessary in {@link #optimizeAndSchedule()}.
     *
     * @param dataItems the newly created {@link DataItem}s to add to the schedule.
     */
    public synchronized void onDataItemsCreated(List<DataItem> dataItems) {
        addDataItemsToSchedule(dataItems);
        optimizeAndSchedule();
    }

    /**
     * Adds modified data items to the schedule.
     * <p>
     * After updating the schedule, the monitored items are optimized as necessary in {@link #optimizeAndSchedule()}.
     *
     * @param dataItems the {@link DataItem}s that were modified.
     */
    public synchronized void onDataItemsModified(List<DataItem> dataItems) {
        addDataItemsToSchedule(dataItems);
        optimizeAndSchedule();
    }

    /**
     * Removes deleted items from the subscribed items map and schedule.
     * <p>
     * After removing them from the map, the monitored items are optimized in {@link #optimizeAndSchedule()}.
     *
     * @param dataItems the {@link DataItem}s removed from the subscriptions.
     */
    public synchronized void onDataItemsDeleted(List<DataItem> dataItems) {
        dataItems.forEach(subscribedItems::remove);
        optimizeAndSchedule();
    }

    /**
     * Handles a change of monitoring mode for the given items.
     * <p>
     * Remove items that are now disabled from the subscription, add any data items that are newly enabled.
     * <p>
     * After the sampling enabled properties are updated, the monitored items are optimized in {@link
     * #optimizeAndSchedule()}.
     *
     * @param monitoredItems the {@link MonitoredItem}s that were modified.
     */
    public synchronized void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        // Items that are not DataItems are dropped; partitioningBy always yields both keys, so
        // neither list below is null.
        Map<Boolean, List<DataItem>> partitions = monitoredItems.stream()
            .filter(monitoredItem -> monitoredItem instanceof DataItem)
            .map(monitoredItem -> (DataItem) monitoredItem)
            .collect(Collectors.partitioningBy(MonitoredItem::isSamplingEnabled));

        List<DataItem> disabledItems = partitions.get(false);
        List<DataItem> enabledItems = partitions.get(true);

        disabledItems.forEach(subscribedItems::remove);
        addDataItemsToSchedule(enabledItems);
        optimizeAndSchedule();
    }

    private void addDataItemsToSchedule(List<DataItem> dataItems) {
        dataItems.forEach(dataItem -> {
            // An item whose node id does not parse for this series is skipped, so the rest of the
            // batch is still added and scheduled.
            MitsubishiAddress.parse(dataItem.getReadValueId().getNodeId(), series).ifPresent(address ->
                subscribedItems.put(dataItem, new MitsubishiSubscriptionItem(dataItem, address)));
        });
    }

    /**
     * Rebuilds the whole schedule from scratch on every change: all previous requests are canceled
     * first, otherwise the old and new requests would both keep polling the same items.
     */
    private void optimizeAndSchedule() {
        currentSchedule.forEach(ScheduledRequest::cancel);
        currentSchedule.clear();

        Set<SamplingGroup> samplingGroups = new HashSet<>();

        // optimize each sampling group individually
        Map<Long, List<MitsubishiSubscriptionItem>> bySamplingInterval = subscribedItems.values().stream()
            .collect(Collectors.groupingBy(subscriptionItem -> (long) subscriptionItem.getSamplingInterval()));

        bySamplingInterval.keySet().forEach(samplingInterval -> {
            // The optimizer only ever sees items that share one interval, so a merged request
            // never mixes rates.
            List<AsyncRequest> optimized = device.getReadOptimizer().optimize(bySamplingInterval.get(samplingInterval));

            List<ScheduledRequest> scheduled = optimized.stream()
                .map(request -> new TimedScheduledRequest(request, samplingInterval, samplingDiagnosticsBus))
                .map(timedRequest -> new ScheduledRequest(timedRequest, Duration.ofMillis(samplingInterval)))
                .toList();

            // The group records how many optimized requests it produced, e.g. 40 items merged into
            // 3 requests gives a group of size 3.
            samplingGroups.add(new SamplingGroup(samplingInterval, optimized.size()));

            currentSchedule.addAll(scheduled);
            scheduled.forEach(device.getRequestExecutor()::offer);
        });

        // Sent after every rebuild, including when no items remain, in which case the set is
        // empty.
        samplingDiagnosticsBus.send(new SamplingDiagnosticsEvent.SamplingGroupChange(samplingGroups));
    }

}
