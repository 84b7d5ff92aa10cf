/*
 * Base subscription model that maps each Milo DataItem to a driver item and keeps a live schedule
 * of periodic read requests. Subclasses decide how a DataItem becomes an item (createItem) and how
 * a set of items becomes requests (buildRequests). Every change ends in optimizeAndSchedule, which
 * cancels the entire schedule, regroups all items by sampling interval and offers fresh requests
 * to the device's executor. It then reports the new set of sampling groups on the diagnostics bus.
 * The item map and schedule are guarded by the instance monitor through synchronized methods.
 */
package com.garvozo.ignition.drivers.siemens.opcua.subscription;

import com.garvozo.ignition.drivers.siemens.SiemensDevice;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensReadItem;
import com.garvozo.ignition.drivers.siemens.requests.AsyncRequest;
import com.garvozo.ignition.drivers.siemens.requests.ScheduledRequest;
import com.garvozo.ignition.drivers.siemens.requests.TimedScheduledRequest;
import com.garvozo.ignition.gateway.opcua.drivers.SubscriptionItem;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

/**
 * Manages subscribed data items, builds read requests per sampling interval, and schedules them.
 */
public abstract class SiemensSubscriptionModel<T extends SiemensReadItem & SubscriptionItem<Variant>> {

    protected final SiemensDevice             device;
    protected final SamplingDiagnosticsBus    samplingDiagnosticsBus;
    /**
     * Keyed by DataItem identity and equality; one driver item per DataItem.
     */
    protected final Map<DataItem, T>          subscribedItems = new HashMap<>();
    /**
     * Holds every request handed to the executor, so it can be cancelled before the next rebuild
     * or at shutdown.
     */
    protected final List<ScheduledRequest>    currentSchedule = new ArrayList<>();

    protected SiemensSubscriptionModel(SiemensDevice device) {
        this.device = device;
        this.samplingDiagnosticsBus = device.getSamplingDiagnosticsBus();
    }

    /** Resolve a {@link DataItem} into a typed subscription item, or {@code Optional.empty()} if it should be skipped. */
    protected abstract Optional<@NonNull T> createItem(DataItem dataItem);

    /** Build the schedulable requests for a sampling-interval group. */
    protected abstract List<AsyncRequest> buildRequests(long samplingInterval, List<T> items);

    /** Optional hook invoked when an item is dropped from {@link #subscribedItems}. */
    protected void onItemRemoved(T item) {
    }

    protected List<T> addItems(List<DataItem> dataItems) {
        List<T> added = new ArrayList<>();
        for (DataItem di : dataItems) {
            // Known DataItems are skipped, so repeated create or modify events never replace an
            // existing item.
            if (!subscribedItems.containsKey(di)) {
                // An empty Optional means createItem rejected the DataItem; it is neither stored
                // nor returned.
                createItem(di).ifPresent(item -> {
                    subscribedItems.put(di, item);
                    added.add(item);
                });
            }
        }
        return added;
    }

    protected void removeItems(List<DataItem> dataItems) {
        for (DataItem di : dataItems) {
            T removed = subscribedItems.remove(di);
            // The hook runs only for items that were actually held; unknown DataItems are ignored.
            if (removed != null) onItemRemoved(removed);
        }
    }

    protected static Map<Boolean, List<DataItem>> partitionBySamplingEnabled(List<MonitoredItem> monitoredItems) {
        return monitoredItems.stream()
            .filter(mi -> mi instanceof DataItem)
            .map(mi -> (DataItem) mi)
            .collect(Collectors.partitioningBy(MonitoredItem::isSamplingEnabled));
    }

    public abstract void onDataItemsCreated(List<DataItem> dataItems);
    public abstract void onDataItemsModified(List<DataItem> dataItems);
    public abstract void onMonitoringModeChanged(List<MonitoredItem> monitoredItems);

    public synchronized void onDataItemsDeleted(List<DataItem> dataItems) {
        removeItems(dataItems);
        optimizeAndSchedule();
    }

    public synchronized void shutdown() {
        // Stops periodic reads before items are marked, so no read can overwrite the error status
        // set below.
        currentSchedule.forEach(ScheduledRequest::cancel);
        currentSchedule.clear();

        StatusCode status = new StatusCode(1083179008L);
        // Every remaining item gets this fixed status before the map is cleared.
        subscribedItems.values().forEach(item -> item.setError(status));

        subscribedItems.values().forEach(this::onItemRemoved);
        subscribedItems.clear();
    }

    /**
     * Group items by sampling interval, build read requests for each group,
     * cancel old schedule, and schedule new requests at their intervals.
     */
    protected synchronized void optimizeAndSchedule() {
        // The old schedule is always cancelled in full; nothing is patched incrementally.
        currentSchedule.forEach(ScheduledRequest::cancel);
        currentSchedule.clear();

        Map<Long, List<T>> bySamplingInterval = subscribedItems.values().stream()
            .collect(Collectors.groupingBy(item -> (long) item.getSamplingInterval()));

        Set<SamplingGroup> samplingGroups = new HashSet<>();
        bySamplingInterval.forEach((interval, items) -> {
            List<AsyncRequest> requests = buildRequests(interval, items);
            // One SamplingGroup per interval, recording how many requests that interval needs.
            samplingGroups.add(new SamplingGroup(interval, requests.size()));

            requests.forEach(req -> {
                TimedScheduledRequest timed     = new TimedScheduledRequest(req, interval, samplingDiagnosticsBus);
                // Each request repeats at its group's interval; the timing wrapper reports
                // execution timings to the diagnostics bus.
                ScheduledRequest      scheduled = new ScheduledRequest(timed, Duration.ofMillis(interval));
                currentSchedule.add(scheduled);
                device.getRequestExecutor().offer(scheduled);
            });
        });

        // Sent even when there are no items, as an empty set, so diagnostics reflect that nothing
        // is sampled.
        samplingDiagnosticsBus.send(new SamplingDiagnosticsEvent.SamplingGroupChange(samplingGroups));
    }
}
