/*
 * Keeps absolute-address subscriptions on a schedule of batched reads. Every create, modify,
 * monitoring-mode or PDU change goes through optimizeAndSchedule in the base class. That call
 * groups items by sampling interval and asks buildRequests for each group's requests.
 * buildRequests batches the items into read groups, packs the groups into PDU-sized bundles and
 * wraps each bundle in one AbsoluteReadRequest. It also records the PDU size it used, so a later
 * call to rescheduleForPduChange can tell whether the live configuration has moved on.
 */
package com.garvozo.ignition.drivers.siemens.opcua.subscription;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.DeviceType;
import com.garvozo.ignition.drivers.siemens.SiemensDevice;
import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.address.Area;
import com.garvozo.ignition.drivers.siemens.aglink.AbsolutePduPacker;
import com.garvozo.ignition.drivers.siemens.aglink.ItemsToAglBatcher;
import com.garvozo.ignition.drivers.siemens.aglink.RequestGroup;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensReadItem;
import com.garvozo.ignition.drivers.siemens.requests.AbsoluteBatchConfig;
import com.garvozo.ignition.drivers.siemens.requests.AbsoluteReadRequest;
import com.garvozo.ignition.drivers.siemens.requests.AsyncRequest;
import com.garvozo.ignition.drivers.siemens.requests.ReadWriteDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Subscription model for the absolute-addressing driver. Owns a list of
 * {@link AbsoluteSubscriptionItem}s and a schedule of absolute-addressed read
 * requests, batching items via {@link ItemsToAglBatcher} and packing the resulting
 * groups into PDU-sized bundles via {@link AbsolutePduPacker}; one
 * {@link AbsoluteReadRequest} is built per bundle.
 */
public class AbsoluteSubscriptionModel extends SiemensSubscriptionModel<AbsoluteSubscriptionItem> {

    private final SiemensS7Client  client;
    private final ExecutorService  blockingExecutor;
    private final LoggerEx         logger;
    private final Supplier<AbsoluteBatchConfig> batchConfigSupplier;
    /** PDU size used at the last schedule rebuild. Lets {@link #rescheduleForPduChange} detect a PDU change. */
    private       int              scheduledForMaxPdu = 240;

    public AbsoluteSubscriptionModel(SiemensDevice device) {
        // Passing the client's method reference means each rebuild reads the client's current
        // batch config.
        this(device, device.getClient(), device.getBlockingExecutor(), device.getClient()::absoluteBatchConfig);
    }

    /** Uses {@link AbsoluteBatchConfig#defaults()} as a fixed batch config. */
    AbsoluteSubscriptionModel(SiemensDevice device, SiemensS7Client client, ExecutorService blockingExecutor) {
        this(device, client, blockingExecutor, AbsoluteBatchConfig.defaults());
    }

    /** Pins a fixed {@link AbsoluteBatchConfig}. */
    AbsoluteSubscriptionModel(
        SiemensDevice device,
        SiemensS7Client client,
        ExecutorService blockingExecutor,
        AbsoluteBatchConfig batchConfig
    ) {
        this(device, client, blockingExecutor, () -> batchConfig);
    }

    /** Core ctor. {@code batchConfigSupplier} is queried on every schedule rebuild. */
    AbsoluteSubscriptionModel(
        SiemensDevice device,
        SiemensS7Client client,
        ExecutorService blockingExecutor,
        Supplier<AbsoluteBatchConfig> batchConfigSupplier) {
        super(device);
        this.client = client;
        this.blockingExecutor = blockingExecutor;
        this.batchConfigSupplier = batchConfigSupplier;
        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", device.getDeviceContext().getName())
            .build(String.format("drivers.SiemensSymbolic.%s", this.getClass().getSimpleName()));
    }

    @Override
    public synchronized void onDataItemsCreated(List<DataItem> dataItems) {
        addItems(dataItems);
        optimizeAndSchedule();
    }

    @Override
    public synchronized void onDataItemsModified(List<DataItem> dataItems) {
        // addItems skips DataItems already held, so a modification mostly just triggers a regroup;
        // the item reads its new sampling interval from the DataItem.
        addItems(dataItems);
        optimizeAndSchedule();
    }

    @Override
    public synchronized void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        // partitioningBy always yields both the true and false keys, so neither get below returns
        // null.
        Map<Boolean, List<DataItem>> partitioned = partitionBySamplingEnabled(monitoredItems);
        // Items whose sampling was disabled are dropped; items whose sampling was enabled are
        // added if not already present.
        removeItems(partitioned.get(false));
        addItems(partitioned.get(true));
        optimizeAndSchedule();
    }

    @Override
    protected Optional<AbsoluteSubscriptionItem> createItem(DataItem dataItem) {
        AbsoluteSubscriptionItem item;
        try {
            // The constructor throws when the node id is not a device address or the address does
            // not parse.
            item = new AbsoluteSubscriptionItem(dataItem);
        } catch (IllegalArgumentException e) {
            logger.debugf("subscription: invalid absolute address '%s' — setting Bad_NodeIdInvalid",
                dataItem.getReadValueId().getNodeId());
            // Sets the status the log line names, so the client sees why nothing is sampled; the
            // item is not added to the map.
            dataItem.setQuality(new StatusCode(2150825984L));
            return Optional.empty();
        }

        // Reject TIMERS/COUNTERS reads on S7-1200/S7-1500 devices.
        DeviceType deviceType = device.getSiemensDeviceConfig().deviceSettings().deviceType();
        // Safe to dereference because the AbsoluteSubscriptionItem constructor already stored a
        // parsed address.
        Area.SiemensArea area = item.getSiemensAddress().getArea().getSiemensArea();
        // Only the two newer device types are restricted; TIMERS and COUNTERS on other device
        // types pass through.
        if ((deviceType == DeviceType.S7_1200 || deviceType == DeviceType.S7_1500)
                && (area == Area.SiemensArea.TIMERS || area == Area.SiemensArea.COUNTERS)) {
            logger.debugf("subscription: cannot read from area %s on device type %s — setting Bad_NodeIdInvalid",
                area, deviceType);
            dataItem.setQuality(new StatusCode(2150825984L));
            return Optional.empty();
        }

        return Optional.of(item);
    }

    @Override
    protected List<AsyncRequest> buildRequests(long samplingInterval, List<AbsoluteSubscriptionItem> items) {
        // Fetched once per call, so the batching, packing and recorded maxPdu all come from the
        // same config snapshot.
        AbsoluteBatchConfig config = batchConfigSupplier.get();
        List<RequestGroup<SiemensReadItem>> groups = batchToReadGroups(items, config);
        // Each returned bundle is sized to fit one read PDU under this config.
        List<List<RequestGroup<SiemensReadItem>>> bundles = AbsolutePduPacker.pack(groups, ReadWriteDirection.READ, config);
        List<AsyncRequest> requests = new ArrayList<>(bundles.size());
        for (var bundle : bundles) {
            requests.add(new AbsoluteReadRequest(
                client,
                blockingExecutor,
                bundle,
                true,
                device.getDeviceContext().getName()
            ));
        }
        // Recorded after building, so rescheduleForPduChange compares against the PDU size the
        // live schedule was actually packed for.
        scheduledForMaxPdu = config.maxPdu();
        return requests;
    }

    /**
     * Rebuild the schedule if our cached {@code scheduledForMaxPdu} disagrees with
     * the live config. No-op when there are no subscribed items or PDU matches.
     */
    public synchronized void rescheduleForPduChange() {
        // With no items there is no schedule to repack, and the stored PDU size stays unchanged.
        if (subscribedItems.isEmpty()) return;
        int currentPdu = batchConfigSupplier.get().maxPdu();
        // For example, stored 240 and live 240 means no work; a live 480 triggers a full
        // cancel-and-rebuild.
        if (currentPdu == scheduledForMaxPdu) return;
        optimizeAndSchedule();
    }

    private List<RequestGroup<SiemensReadItem>> batchToReadGroups(List<AbsoluteSubscriptionItem> items, AbsoluteBatchConfig config) {
        // Groups are built for reading; the item list comes from a single sampling interval.
        List<RequestGroup<AbsoluteSubscriptionItem>> typed =
            ItemsToAglBatcher.batch(items, false, config, ReadWriteDirection.READ);
        // AbsoluteSubscriptionItem extends SiemensReadItem, but generics are invariant,
        // so the list is widened through an unchecked cast.
        @SuppressWarnings("unchecked")
        List<RequestGroup<SiemensReadItem>> readCast = (List<RequestGroup<SiemensReadItem>>) (List<?>) typed;
        return readCast;
    }
}
