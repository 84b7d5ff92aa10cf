/*
 * Serves OPC UA reads and writes for nodes whose node device address holds an absolute Siemens
 * address, and exposes no browsable nodes. Each request is wrapped into per-value items and split
 * into Value attributes and other attributes. Value items are checked against the device type,
 * batched into request groups, and sent to the device client in one absolute read or write call,
 * and each group's error is then mapped back to its items. Other attributes are answered locally
 * from the parsed address. Subscriptions go to a SubscriptionModel, which the lifecycle manager
 * starts and stops along with registering this fragment with the device.
 */
package com.garvozo.ignition.drivers.siemens.opcua;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.DeviceType;
import com.garvozo.ignition.drivers.siemens.SiemensDevice;
import com.garvozo.ignition.drivers.siemens.SiemensLicenseManager;
import com.garvozo.ignition.drivers.siemens.address.Area;
import com.garvozo.ignition.drivers.siemens.address.ArrayAddress;
import com.garvozo.ignition.drivers.siemens.address.ScalarAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddressParser;
import com.garvozo.ignition.drivers.siemens.address.SiemensDataType;
import com.garvozo.ignition.drivers.siemens.aglink.ItemsToAglBatcher;
import com.garvozo.ignition.drivers.siemens.aglink.RequestGroup;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;

import de.deltalogic.accon.aglink4.AglDataRw;
import de.deltalogic.accon.aglink4.AglErrorCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.NumericRange;
import org.eclipse.milo.opcua.sdk.server.AddressSpace;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFragment;
import org.eclipse.milo.opcua.sdk.server.Lifecycle;
import org.eclipse.milo.opcua.sdk.server.LifecycleManager;
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.util.FutureUtils;

/**
 * An OPC UA {@link AddressSpaceFragment} that gives access to absolute Siemens addresses carried in node device
 * addresses.
 */
public class AbsoluteAddressSpace implements AddressSpaceFragment, Lifecycle {

    private final LoggerEx logger;
    /**
     * Holds the two lifecycles and the startup task added in the constructor, in that order; the
     * public startup and shutdown methods only forward to it.
     */
    private final LifecycleManager lifecycleManager = new LifecycleManager();
    private final SubscriptionModel subscriptionModel;
    private final SiemensDevice device;

    public AbsoluteAddressSpace(SiemensDevice device, String deviceName) {
        this.device = device;

        logger = LoggerEx.newBuilder()
                .mdcContext("device-name", deviceName)
                .build(String.format("drivers.SiemensSymbolic.%s", getClass().getSimpleName()));

        // The model is given this fragment, so sampling of monitored items runs through the same
        // read path as direct client reads.
        subscriptionModel = new SubscriptionModel(device.getDeviceContext().getServer(), this);

        // Registering with the device is the first lifecycle added, so the fragment is known to
        // the device before the subscription model is started.
        lifecycleManager.addLifecycle(new Lifecycle() {
            @Override
            public void startup() {
                device.register(AbsoluteAddressSpace.this);
            }

            @Override
            public void shutdown() {
                device.unregister(AbsoluteAddressSpace.this);
            }
        });
        lifecycleManager.addLifecycle(new Lifecycle() {
            @Override
            public void startup() {
                subscriptionModel.startup();
            }

            @Override
            public void shutdown() {
                // The item list is captured before the model is shut down, and afterwards every
                // one of those items gets a fixed quality status, so clients do not keep seeing
                // the last good value.
                List<DataItem> items = subscriptionModel.getDataItems();
                subscriptionModel.shutdown();
                items.forEach(item -> item.setQuality(new StatusCode(0x40900000L)));
            }
        });
        // Items that already exist in the device context's subscription model under this device's
        // name are handed to this fragment at startup. Only items whose ReadValueId passes this
        // fragment's own filter are taken, so existing subscriptions on absolute addresses are
        // picked up without being recreated.
        lifecycleManager.addStartupTask(() -> {
            var items = device.getDeviceContext()
                    .getSubscriptionModel()
                    .getDataItems(device.getDeviceContext().getName()).stream()
                    .filter(item -> getFilter().filterOnCreateDataItem(device.getDeviceContext().getServer(), item.getReadValueId()))
                    .toList();
            onDataItemsCreated(items);
        });
    }

    @Override
    public void startup() {
        lifecycleManager.startup();
    }

    @Override
    public void shutdown() {
        lifecycleManager.shutdown();
    }

    @Override
    public AddressSpaceFilter getFilter() {
        // A node belongs to this fragment only when its NodeId parses as a node device address and
        // that address text parses as a Siemens address. A null parse result or an empty Optional
        // rejects the node.
        return SimpleAddressSpaceFilter.create(nodeId -> {
            var nda = XniKt.parseNda(nodeId);
            return nda != null && SiemensAddressParser.parse(nda.getAddress()).isPresent();
        });
    }

    @Override
    public List<AddressSpace.ReferenceResult> browse(AddressSpace.BrowseContext browseContext, ViewDescription viewDescription, List<NodeId> list) {
        // Absolute addresses are not browsable, so both browse and gather answer with no
        // references.
        return List.of();
    }

    @Override
    public AddressSpace.ReferenceResult.ReferenceList gather(AddressSpace.BrowseContext browseContext, ViewDescription viewDescription, NodeId nodeId) {
        return AddressSpace.ReferenceResult.of(List.of());
    }

    @Override
    public List<DataValue> read(AddressSpace.ReadContext readContext, Double maxAge, TimestampsToReturn timestampsToReturn, List<ReadValueId> readValueIds) {
        // Each SiemensReadItem carries its own future. The later steps only complete these
        // futures, and the results are collected in the original request order.
        var readItems = readValueIds.stream().map(SiemensReadItem::from).toList();

        var split = splitReadItems(readItems);

        // With an expired trial only the Value attributes fail, each with a fixed error status;
        // attributes such as DisplayName or DataType are still answered from the address.
        if (!SiemensLicenseManager.getInstance().isTrialExpired()) {
            processReadValueItems(split.valueItems());
        } else {
            split.valueItems().forEach(item -> item.setError(0x810E0000L));
        }

        processNonValueItems(split.nonValueItems());

        // The results come back in the same order as readValueIds, because sequence keeps the
        // order of the futures it is given.
        var resultsFuture = FutureUtils.sequence(readItems.stream().map(SiemensReadItem::getFuture));
        try {
            List<SiemensReadItem.ReadResult> results = resultsFuture.get();
            // A single timestamp taken after all futures have completed is used as both the source
            // and the server time of every good value in this request.
            DateTime timestamp = DateTime.now();

            return results.stream().map(r -> {
                if (r instanceof SiemensReadItem.ReadResult.Success success) {
                    return DataValue.newValue()
                            .setValue(success.value())
                            .setStatus(StatusCode.GOOD)
                            .setSourceTime(timestamp)
                            .setServerTime(timestamp)
                            .applyTimestamps(AttributeId.Value, timestampsToReturn)
                            .build();
                }
                // Anything that is not a Success is taken to be a Failure and turned into a
                // DataValue that carries only its status.
                return new DataValue(((SiemensReadItem.ReadResult.Failure) r).error());
            }).toList();
        } catch (ExecutionException e) {
            logger.error("read: error reading values", e);
            // When a whole batch fails, every requested value gets the same status: the one
            // carried by the exception if it holds one, otherwise a fixed fallback.
            StatusCode status = UaException.extractStatusCode(e).orElse(new StatusCode(0x80020000L));
            return Collections.nCopies(readValueIds.size(), new DataValue(status));
        } catch (InterruptedException e) {
            logger.error("read: error reading values", e);
            // The interrupt flag is restored before returning, so the caller's thread can still
            // see that it was interrupted.
            Thread.currentThread().interrupt();
            StatusCode status = UaException.extractStatusCode(e).orElse(new StatusCode(0x80020000L));
            return Collections.nCopies(readValueIds.size(), new DataValue(status));
        }
    }

    private ReadValueItemsSplit splitReadItems(List<SiemensReadItem> readItems) {
        List<SiemensReadItem> valueItems = new ArrayList<>();
        List<SiemensReadItem> nonValueItems = new ArrayList<>();
        for (var item : readItems) {
            // An attribute id that is not recognised maps to null, and such items go to the
            // non-value list, where they get an error.
            if (AttributeId.Value == AttributeId.from(item.getReadValueId().getAttributeId()).orElse(null)) {
                valueItems.add(item);
            } else {
                nonValueItems.add(item);
            }
        }
        return new ReadValueItemsSplit(valueItems, nonValueItems);
    }

    private void processNonValueItems(List<SiemensReadItem> nonValueItems) {
        for (var item : nonValueItems) {
            Optional<AttributeId> attributeId = AttributeId.from(item.getReadValueId().getAttributeId());
            // An unknown attribute id gets an error here, and known ids are resolved by
            // setNonValueAttribute.
            attributeId.ifPresentOrElse(id -> setNonValueAttribute(item), () -> item.setError(0x80350000L));
        }
    }

    private static void setNonValueAttribute(SiemensReadItem item) {
        Optional<AttributeId> attributeId = AttributeId.from(item.getReadValueId().getAttributeId());
        attributeId.ifPresentOrElse(id -> {
            switch (id) {
                case NodeId -> item.setValue(Variant.ofNodeId(item.getReadValueId().getNodeId()));
                case NodeClass -> item.setValue(Variant.ofEnum(NodeClass.Variable));
                // Both the browse name and the display name are the raw address text, with the
                // browse name placed in namespace index 1.
                case BrowseName -> item.setValue(Variant.ofQualifiedName(new QualifiedName(1, item.getAddress())));
                case DisplayName -> item.setValue(Variant.ofLocalizedText(new LocalizedText(item.getAddress())));
                case Description -> item.setValue(Variant.NULL_VALUE);
                case WriteMask, UserWriteMask -> item.setValue(Variant.ofUInt32(Unsigned.uint(0)));
                case DataType -> {
                    Optional<SiemensAddress> address = SiemensAddressParser.parse(item.getAddress());
                    address.ifPresentOrElse(siemensAddress -> {
                        // The OPC UA type id comes from the Siemens data type of the parsed
                        // address. An address that does not parse gives a null variant rather than
                        // an error.
                        item.setValue(Variant.ofNodeId(new NodeId(0, siemensAddress.getDataType().getOpcUaDataType().getTypeId())));
                    }, () -> item.setValue(Variant.NULL_VALUE));
                }
                case ValueRank -> {
                    Optional<SiemensAddress> address = SiemensAddressParser.parse(item.getAddress());
                    // The break leaves only this switch arm; the item already holds a null value.
                    if (address.isEmpty()) {
                        item.setValue(Variant.NULL_VALUE);
                        break;
                    }
                    Object result = address.get();
                    // An array address reports its number of dimensions as the value rank; for
                    // example, a one-dimensional array gives 1.
                    if (result instanceof ArrayAddress array) {
                        item.setValue(Variant.ofInt32(array.getNumberOfDimensions()));
                    } else {
                        // scalar value rank
                        item.setValue(Variant.ofInt32(-1));
                    }
                }
                case ArrayDimensions -> {
                    Optional<SiemensAddress> address = SiemensAddressParser.parse(item.getAddress());
                    if (address.isPresent()) {
                        Object result = address.get();
                        if (result instanceof ArrayAddress array) {
                            item.setValue(Variant.ofInt32Array(array.getDimensions()));
                            break;
                        }
                    }
                    // Reached for an address that does not parse and for a scalar address; both
                    // report null array dimensions.
                    item.setValue(Variant.NULL_VALUE);
                }
                // Every absolute address is reported as both readable and writable, for the user
                // as well as in general.
                case AccessLevel, UserAccessLevel -> item.setValue(Variant.ofByte(org.eclipse.milo.opcua.sdk.core.AccessLevel.toValue(AccessLevel.READ_WRITE)));
                case MinimumSamplingInterval -> item.setValue(Variant.ofInt32(100)); // never return a sample faster than 100ms
                case Historizing -> item.setValue(Variant.ofBoolean(false));
                case DataTypeDefinition -> item.setValue(Variant.ofNodeId(NodeIds.BaseDataVariableType));
                // Value attributes are routed to processReadValueItems by splitReadItems, so a
                // Value item reaching this switch gets an error.
                case Value -> item.setError(0x80020000L);
                default -> item.setError(0x80350000L);
            }
        }, () -> item.setError(0x80350000L));
    }

    private void processReadValueItems(List<SiemensReadItem> valueItems) {
        var validItems = new ArrayList<SiemensReadItem>();
        for (var item : valueItems) {
            var address = item.getSiemensAddress();
            // A null Siemens address means the item's address text did not parse.
            if (address == null) {
                item.setError(0x80330000L);
            } else {
                DeviceType deviceType = device.getSiemensDeviceConfig().deviceSettings().deviceType();
                Area.SiemensArea area = address.getArea().getSiemensArea();
                // On S7-1500 and S7-1200 devices, timer and counter areas are refused before any
                // request is built. On other device types these areas pass through to the batch.
                if ((deviceType == DeviceType.S7_1500 || deviceType == DeviceType.S7_1200) && (area == Area.SiemensArea.TIMERS || area == Area.SiemensArea.COUNTERS)) {
                    logger.debugf("read: error reading '%s' cannot read from area %s on device type %s", item.getAddress(), area, deviceType);
                    item.setError(0x80330000L);
                } else {
                    validItems.add(item);
                }
            }
        }

        // Only the items that passed the checks are batched. The false flag is passed on to the
        // batcher unchanged; the write path passes a value derived from the optimizeWrites setting
        // instead.
        var groups = ItemsToAglBatcher.batch(validItems, false);
        boolean allOk;
        try {
            // A single client call carries the AglDataRw buffers of all groups. A true result
            // means every group succeeded, and false means each group's own error code has to be
            // checked.
            allOk = device.getClient().absoluteRead(groups.stream().map(RequestGroup::getAglDataRw).toList());
        } catch (Exception e) {
            logger.debugf("read: absolute read for all Items failed due to: %s", e.getMessage());
            // all items failed
            for (var item : valueItems) {
                // The loop covers all Value items of the request, including those already marked
                // during the address and area checks above.
                item.setError(0x80010000L);
            }
            return;
        }

        for (var group : groups) {
            // A group is processed when the whole call succeeded or when its own buffer reports
            // success, so one failed group does not fail the others.
            if (allOk || (group.getAglDataRw().getError() == AglErrorCodes.AGL40_SUCCESS)) {
                group.process(logger);
            } else {
                // group failed
                logger.debugf("read: absoluteRead of '%s' failed: %s", group.getAglDataRw(), group.getAglDataRw().getError());
                for (var item : group.getItems()) {
                    item.setError(0x80010000L);
                }
            }
        }
    }

    @Override
    public List<StatusCode> write(AddressSpace.WriteContext writeContext, List<WriteValue> writeValues) {
        // Each WriteValue becomes a SiemensWriteItem holding its own status. The final status list
        // is built from these items in request order.
        var writeItems = writeValues.stream().map(SiemensWriteItem::from).toList();

        var split = splitWriteItems(writeItems);

        // The trial check runs only when there is at least one Value write. Non-value writes are
        // refused in either case.
        if (!split.valueItems().isEmpty()) {
            if (SiemensLicenseManager.getInstance().isTrialExpired()) {
                split.valueItems().forEach(item -> item.setStatus(0x810E0000L));
            } else {
                // Write each address into the aglrw list, don't write it yet
                List<RequestGroup<SiemensWriteItem>> bufferedItems = writeValuesToBuffers(split.valueItems());
                // now issue the absolute write on all the items
                writeBufferedItems(bufferedItems);
            }
        }
        split.nonValueItems().forEach(item -> {
            // An unknown attribute id gets one status, while a known but non-Value attribute gets
            // another, since only Value is writable here.
            if (AttributeId.from(item.getWriteValue().getAttributeId()).isEmpty()) {
                item.setStatus(0x80350000L);
            } else {
                item.setStatus(0x803B0000L);
            }
        });

        return SiemensWriteItem.getStatusCodes(writeItems, logger);
    }

    private void writeBufferedItems(List<RequestGroup<SiemensWriteItem>> groups) {
        // bufferedItems is built from groups in the same order, so an index in one list matches
        // the same group in the other.
        List<AglDataRw> bufferedItems = groups.stream().map(RequestGroup::getAglDataRw).toList();
        if (!bufferedItems.isEmpty()) {
            try {
                boolean allOK = device.getClient().absoluteWrite(bufferedItems);
                for (int index = 0; index < groups.size(); index++) {
                    var group = groups.get(index);
                    // This has the same rule as the read path: every group counts as written when
                    // the call reports full success, and otherwise each buffer's own error
                    // decides.
                    if (allOK || (bufferedItems.get(index).getError() == AglErrorCodes.AGL40_SUCCESS)) {
                        group.getItems().forEach(item -> item.setStatus(StatusCode.GOOD));
                    } else {
                        group.getItems().forEach(item -> item.setStatus(0x80010000L));
                        logger.debugf("write: write to %s tags starting at %s failed with error: %s",
                                group.getItems().size(),
                                group.getItems().get(0).getAddress(),
                                group.getAglDataRw().getError()
                        );
                    }
                }
            } catch (Exception e) {
                // When the call throws, only a warning is logged, and no item statuses are set in
                // this method.
                logger.warnf("write: absolute write call failed: %s", e.getMessage());
            }
        }
    }

    private List<RequestGroup<SiemensWriteItem>> writeValuesToBuffers(List<SiemensWriteItem> valueItems) {
        var validItems = new ArrayList<SiemensWriteItem>();
        for (var item : valueItems) {
            var address = item.getSiemensAddress();
            // A null address means the address text did not parse.
            if (address == null) {
                item.setStatus(0x80330000L);
            } else {
                DeviceType deviceType = device.getSiemensDeviceConfig().deviceSettings().deviceType();
                Area.SiemensArea area = address.getArea().getSiemensArea();
                if ((deviceType == DeviceType.S7_1500 || deviceType == DeviceType.S7_1200) && (area == Area.SiemensArea.TIMERS || area == Area.SiemensArea.COUNTERS)) {
                    logger.debugf("write: error writing '%s' cannot write to area %s on device type %s", item.getAddress(), area, deviceType);
                    item.setStatus(0x80330000L);
                } else {
                    // This runs before the item is added to validItems, so an item whose range is
                    // rejected here keeps its array address and is left out of the batch.
                    convertIndexedArrayToScalar(item);
                    // Items with an index range on an array address are dropped here. After a
                    // successful conversion the address is scalar, so the item passes this check.
                    var range = item.getWriteValue().getIndexRange();
                    if (range == null || range.isBlank() || !(item.getSiemensAddress() instanceof ArrayAddress)) {
                        validItems.add(item);
                    }
                }
            }
        }

        // A disabled optimizeWrites setting is passed to the batcher as true, and an enabled one
        // as false.
        var groups = ItemsToAglBatcher.batch(validItems, !device.getSiemensDeviceConfig().advanced().optimizeWrites());
        for (var group : groups) {
            // process the buffer against the address
            group.process(logger);
        }

        return groups;
    }

    private void convertIndexedArrayToScalar(SiemensWriteItem item) {
        var range = item.getWriteValue().getIndexRange();
        if (range == null || range.isBlank()) {
            // no index range, keep the address as is
            return;
        }
        // A scalar address with an index range is kept as it is, and the caller adds it to the
        // batch with the range ignored.
        if (item.getSiemensAddress() instanceof ArrayAddress array) {
            try {
                var numericRange = NumericRange.parse(range);
                var bounds = numericRange.getBounds();
                // Only a single index, where low equals high as in the range "3", is accepted. A
                // span such as "2:4" or a multi-dimensional range gets an error status.
                if (bounds.length == 1 && bounds[0].getHigh() == bounds[0].getLow()) {
                    SiemensDataType dataType = array.getDataType();
                    // For example, index 3 of a 4-byte type starting at offset 10 in a data block
                    // gives 3 * 4 + 10 = 22. In the timer or counter area the same index gives 3 +
                    // 10 = 13, because those offsets count elements, not bytes.
                    int offset = switch (array.getArea().getSiemensArea()) {
                        case TIMERS, COUNTERS -> bounds[0].getHigh() + array.getOffset();
                        case DATA_BLOCKS, INPUTS, OUTPUTS, FLAGS -> bounds[0].getHigh() * dataType.getByteCount() + array.getOffset();
                    };
                    ScalarAddress determinedAddress = new ScalarAddress(array.getArea(), dataType, offset);
                    item.setSiemensAddress(determinedAddress);
                } else {
                    // An error status is set, but the address is left as an array, which is what
                    // excludes the item from the batch afterwards.
                    item.setStatus(0x80360000L);
                }
            } catch (Exception e) {
                // Range text that NumericRange cannot parse, and any failure during the offset
                // calculation, gives the same status as an unsupported range.
                item.setStatus(0x80360000L);
            }
        }
    }

    private WriteValueItemsSplit splitWriteItems(List<SiemensWriteItem> writeItems) {
        List<SiemensWriteItem> valueItems = new ArrayList<>();
        List<SiemensWriteItem> nonValueItems = new ArrayList<>();
        for (var item : writeItems) {
            if (AttributeId.Value == AttributeId.from(item.getWriteValue().getAttributeId()).orElse(null)) {
                valueItems.add(item);
            } else {
                nonValueItems.add(item);
            }
        }
        return new WriteValueItemsSplit(valueItems, nonValueItems);
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        // All four data item callbacks delegate directly to the subscription model, which keeps
        // track of the monitored items for this fragment.
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }

    /**
     * Value and non-value read items are kept apart because only the former need a device round
     * trip.
     */
    private record ReadValueItemsSplit(List<SiemensReadItem> valueItems,
                                       List<SiemensReadItem> nonValueItems) {

    }

    /**
     * This is the write-side counterpart of ReadValueItemsSplit. Items whose attribute id is
     * unknown also land in nonValueItems.
     */
    private record WriteValueItemsSplit(List<SiemensWriteItem> valueItems,
                                        List<SiemensWriteItem> nonValueItems) {

    }
}
