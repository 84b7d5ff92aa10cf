/*
 * Exposes a Siemens PLC's symbol table as an OPC UA address space fragment. Browse, read and write
 * requests are answered by resolving addresses to symbol handles inside a SymbolFsm context and
 * then querying AgLink's symbolic API. Reads and writes first sort each request into one of three
 * groups: immediate errors, attributes computed from symbol metadata, or Value accesses. Value
 * accesses are batched into a single AglSymbolicRW call to the device client. Static buffer
 * helpers convert between PLC element types and OPC UA Variants, both scalar and array. A
 * LifecycleManager orders subscription handling, device registration and symbol loading.
 */
package com.garvozo.ignition.drivers.siemens.opcua;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.SiemensDevice;
import com.garvozo.ignition.drivers.siemens.SiemensLicenseManager;
import com.garvozo.ignition.drivers.siemens.SymbolFsm;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;

import de.deltalogic.accon.aglink4.AgLink;
import de.deltalogic.accon.aglink4.AglHierarchyType;
import de.deltalogic.accon.aglink4.AglIOException;
import de.deltalogic.accon.aglink4.AglPermissionType;
import de.deltalogic.accon.aglink4.AglSegmentType;
import de.deltalogic.accon.aglink4.AglString8Result;
import de.deltalogic.accon.aglink4.AglStringResult;
import de.deltalogic.accon.aglink4.AglSymbolicGetAccessBufferS7DTLPartsResult;
import de.deltalogic.accon.aglink4.AglSymbolicGetAccessBufferS7DateandTimePartsResult;
import de.deltalogic.accon.aglink4.AglSymbolicRW;
import de.deltalogic.accon.aglink4.AglSystemType;
import de.deltalogic.accon.aglink4.AglValueType;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.NumericRange;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.AddressSpace.BrowseContext;
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReadContext;
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReferenceResult;
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReferenceResult.ReferenceList;
import org.eclipse.milo.opcua.sdk.server.AddressSpace.WriteContext;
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
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.Matrix;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.util.FutureUtils;

import static com.garvozo.ignition.drivers.siemens.aglink.AglIOExceptionUtil.exceptionInfo;
import static com.garvozo.ignition.drivers.siemens.aglink.AglIOExceptionUtil.resultInfo;
import static com.garvozo.ignition.gateway.opcua.server.XniKt.parseNda;
import static com.garvozo.ignition.gateway.opcua.util.bytes.BcdKt.decodeFromBcd16;
import static java.lang.String.format;
import static java.util.Collections.emptyList;
import static org.eclipse.milo.opcua.stack.core.UaException.extractStatusCode;

/**
 * Acts as the fragment the server routes to for node ids accepted by its filter, and as a
 * Lifecycle whose startup and shutdown only forward to the internal LifecycleManager. Request
 * handlers obtain symbol handles only inside symbolFsm.withSymbols, and every native access handle
 * created here is freed again on each exit path.
 */
public class SymbolicAddressSpace implements AddressSpaceFragment, Lifecycle {

    /**
     * Range accepted when writing S7 Date_And_Time values, in the system default zone. Written
     * instants are converted to that zone before comparison. DT_MAX ends at 999 ms because the
     * write path sends only whole milliseconds for this type.
     */
    public final static ZonedDateTime DT_MAX = ZonedDateTime.of(2089, 12, 31, 23, 59, 59, 999000000, ZoneId.systemDefault());
    public final static ZonedDateTime DT_MIN = ZonedDateTime.of(1990, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault());

    /**
     * Range accepted when writing DTL values, also in the system default zone. The upper bound
     * carries nanosecond precision because DTL writes pass getNano rather than milliseconds.
     */
    private final static ZonedDateTime DTL_MIN = ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault());
    private final static ZonedDateTime DTL_MAX = ZonedDateTime.of(2262, 4, 11, 23, 47, 16, 854775807, ZoneId.systemDefault());

    /**
     * Bounds for LDT writes, which store a value as a count of nanoseconds since the epoch.
     * LDT_MAX is Long.MAX_VALUE nanoseconds after the epoch, which is 9223372036 seconds plus
     * 854775807 nanoseconds. An instant outside these bounds is refused before any buffer is
     * touched.
     */
    private static final Instant LDT_MIN = Instant.EPOCH;
    private static final Instant LDT_MAX = Instant.ofEpochSecond(0L, Long.MAX_VALUE);
    /**
     * Divisor between nanoseconds and seconds in the LDT conversions. For example,
     * 1_500_000_000_250 nanoseconds splits into 1500 seconds and 250 nanoseconds.
     */
    private static final BigInteger BIG_BILLION = BigInteger.valueOf(1_000_000_000L);


    /**
     * Logger that carries the device name in its MDC, so each message from this fragment can be
     * tied to one device.
     */
    private final LoggerEx logger;

    /**
     * Holds the startup and shutdown steps registered in the constructor; this class's own
     * startup() and shutdown() only delegate to it.
     */
    private final LifecycleManager lifecycleManager = new LifecycleManager();
    /**
     * This fragment's own subscription model, fed by the onDataItems* callbacks. It is distinct
     * from the device context's model, which getFilteredDataItems reads from.
     */
    private final SubscriptionModel subscriptionModel;
    /**
     * Decides which node ids belong to this fragment. Built in the constructor before any startup
     * task can run getFilteredDataItems.
     */
    private final AddressSpaceFilter addressSpaceFilter;

    private final SiemensDevice device;
    /**
     * Owns the loaded symbol table. Browse, read and write reach symbol handles only through
     * withSymbols, whose UaException is caught in each public entry point.
     */
    private final SymbolFsm symbolFsm;

    /**
     * Registers lifecycle steps in this order: subscription model startup and shutdown,
     * registration of this fragment with the device, symbol loading and unloading, and a final
     * step that hands the device's existing data items to the subscription model. The listener and
     * the filter are also set up here, before startup can trigger any of them.
     */
    public SymbolicAddressSpace(SiemensDevice device) {
        this.device = device;

        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", device.getDeviceContext().getName())
            .build(format("drivers.SiemensSymbolic.%s", getClass().getSimpleName()));

        // The subscription model is built with this fragment as its address space, next to the
        // device context's server.
        subscriptionModel = new SubscriptionModel(device.getDeviceContext().getServer(), this);
        lifecycleManager.addLifecycle(new Lifecycle() {
            @Override
            public void startup() {
                subscriptionModel.startup();
            }

            @Override
            public void shutdown() {
                // The item list is captured before shutdown so that every item can still be marked
                // afterwards. Each item is set to the fixed status 0x40900000 instead of keeping
                // its last quality.
                List<DataItem> items = subscriptionModel.getDataItems();
                subscriptionModel.shutdown();

                items.forEach(item -> item.setQuality(new StatusCode(0x40900000L)));
            }
        });

        lifecycleManager.addLifecycle(new Lifecycle() {
            @Override
            public void startup() {
                // Registration with the device happens on startup, not at construction, and the
                // shutdown step below undoes it.
                device.register(SymbolicAddressSpace.this);
            }

            @Override
            public void shutdown() {
                device.unregister(SymbolicAddressSpace.this);
            }
        });

        // The FSM runs on the shared OPC UA scheduler and executor, uses the device client for its
        // symbol actions, and tags its logs with the device name. Its timeout is twice the
        // configured connectivity timeout; for example, a 5 s setting gives 10 s.
        symbolFsm = SymbolFsm.create(config -> {
            config.scheduler = SymbolFsm.Scheduler.fromScheduledExecutor(OpcUa.SHARED_SCHEDULED_EXECUTOR);
            config.executor = OpcUa.SHARED_EXECUTOR;
            config.mdc = Map.of("device-name", device.getDeviceContext().getName());
            config.clientActions = SymbolFsm.SymbolFsmFactory.ClientActions.fromClient(device.getClient());
            config.timeout = device.getSiemensDeviceConfig().connectivity().timeout().multipliedBy(2);
        });

        symbolFsm.addListener(new SymbolFsm.Listener() {

            @Override
            public void onSymbolsLoaded(String symbolInfo) {
                logger.infof("Symbols loaded: %s", symbolInfo);

                // since symbols are loaded asynchronously, we need to re-create the data items that are partners to our browsable nodes
                onDataItemsCreated(getFilteredDataItems());
            }

            @Override
            public void onSymbolsLoadFailed(Throwable ex) {
                // An AglIOException first gets an extra debug line with the library error details
                // from exceptionInfo. The generic debug line is then logged for every failure,
                // including that one.
                if (ex instanceof AglIOException agl) {
                    logger.debugx(agl, () -> format("Failed to load symbols. %s", exceptionInfo(agl)));
                }
                logger.debug("Failed to load symbols", ex);
            }

            @Override
            public void onSymbolsNotSupported() {
                logger.debug("Loading symbols is not supported on this device. Will not retry.");
            }

            @Override
            public void onSymbolsUnloaded() {
                logger.info("Symbols unloaded");
            }
        });

        // Loading starts as a startup task and is not awaited. When it finishes, the listener's
        // onSymbolsLoaded re-feeds the filtered data items to the subscription model.
        lifecycleManager.addStartupTask(symbolFsm::startLoadingSymbols);
        lifecycleManager.addShutdownTask(symbolFsm::unloadSymbols);

        // For example, a node id whose NodeDeviceAddress has the address DB1.x is accepted. An NDA
        // with a blank or whitespace-only address is rejected, and so is a node id that does not
        // parse as an NDA at all.
        addressSpaceFilter = SimpleAddressSpaceFilter.create(nodeId -> {
            // we only accept nodes that are both NodeDeviceAddress paths AND have a non-blank address value
            NodeDeviceAddress nda = XniKt.parseNda(nodeId);
            return (nda != null && !nda.getAddress().isBlank());
        });
        // Registered after the symbol-loading task, so the data items that already exist for this
        // device reach the subscription model at startup even before symbols are loaded.
        // onSymbolsLoaded repeats the same call once loading completes.
        lifecycleManager.addStartupTask(() -> onDataItemsCreated(getFilteredDataItems()));
    }

    @Override
    public void startup() {
        lifecycleManager.startup();
    }

    @Override
    public void shutdown() {
        lifecycleManager.shutdown();
    }

    /**
     * Takes the data items that the device context's subscription model holds under this device's
     * name. It keeps only those the filter would accept on creation, meaning their ReadValueId
     * node id is an NDA with a non-blank address.
     */
    private List<DataItem> getFilteredDataItems() {
        return device.getDeviceContext().getSubscriptionModel()
            .getDataItems(device.getDeviceContext().getName())
            .stream()
            .filter(item -> addressSpaceFilter.filterOnCreateDataItem(device.getDeviceContext().getServer(), item.getReadValueId()))
            .toList();
    }

    @Override
    public AddressSpaceFilter getFilter() {
        return addressSpaceFilter;
    }

    /**
     * Delegates to the FSM. The outcome is reported through the listener callbacks registered in
     * the constructor.
     */
    public void reloadSymbols() {
        symbolFsm.reloadSymbols();
    }

    @Override
    public List<ReferenceResult> browse(BrowseContext context, ViewDescription view, List<NodeId> nodeIds) {
        try {
            return symbolFsm.withSymbols(ctx -> nodeIds.stream()
                .map(nodeId -> browse(ctx, nodeId))
                .toList());
        } catch (UaException e) {
            logger.warn("browse: browse failed due to no available symbol info.", e);
            return nodeIds.stream().map(nodeId -> new ReferenceResult.BadNodeIdUnknown()).toList();
        }
    }

    /**
     * Builds one node's references: one forward HasComponent per child, except UDT group children,
     * plus one HasTypeDefinition. The type definition is BaseVariableType for value-bearing
     * symbols and BaseObjectType otherwise. Any exception, for example from ctx.getHandle on an
     * address missing from the symbol table, yields BadNodeIdUnknown instead of failing the whole
     * browse.
     */
    private ReferenceResult browse(SymbolFsm.SymbolContext ctx, NodeId nodeId) {
        NodeDeviceAddress nda = parseNda(nodeId);
        if (nda != null) {
            try {
                long handle = ctx.getHandle(nda.getAddress());
                var references = new ArrayList<Reference>();

                // All four symbol properties are read up front because they are used both for the
                // child loop and for the final variable or object decision.
                var hierarchyType = AgLink.symbolic_GetHierarchyType(handle);
                var segmentType = AgLink.symbolic_GetSegmentType(handle);
                var systemType = AgLink.symbolic_GetSystemType(handle);
                var valueType = AgLink.symbolic_GetValueType(handle);
                // Array symbols are expanded before their child count is queried.
                if (hierarchyType == AglHierarchyType.ARRAY) {
                    AgLink.symbolic_Expand(handle, 0);
                }

                int childCount;
                // A DTL is exposed as a single variable value below, so its parts never appear as
                // child nodes.
                if (systemType == AglSystemType.S7_DTL) {
                    // really shouldn't ask for children on this
                    childCount = 0;
                } else {
                    try {
                        // For a symbol without children the library throws, and that is treated as
                        // zero children rather than as a browse failure.
                        childCount = AgLink.symbolic_GetChildCount(handle);
                    } catch (AglIOException e) {
                        // if the type doesn't have children, this throws an exception
                        childCount = 0;
                    }
                }

                // Each child becomes a forward HasComponent reference to the node id built from
                // its path, so a client browsing into it sends that path back as an NDA address.
                for (var i = 0; i < childCount; i++) {
                    var childHandle = AgLink.symbolic_GetChild(handle, i);
                    var childSystemType = AgLink.symbolic_GetSystemType(childHandle);

                    // UDT groups don't map to any node here
                    if (childSystemType == AglSystemType.S7_UDT_Group) {
                        continue;
                    }

                    // The child's path is requested with 0xFF as the second argument and used as
                    // returned unless one of the two rewrites below applies.
                    String childPath = AgLink.symbolic_GetPath(childHandle, 0xFF).StringBuffer;
                    String childName = AgLink.symbolic_GetName(childHandle);

                    // in the event we have a return chain with quotes, we should keep using the existing value to prevent
                    // the creation of two quoted names and invalidating the NDA
                    if (nda.getAddress().contains("\"")) {
                        // For example, a parent address such as "My DB".sub (with the quotes) and
                        // the child val give "My DB".sub.val. The path reported by the library is
                        // discarded in this case.
                        childPath = "%s.%s".formatted(nda.getAddress(), childName);
                    }

                    // if our child name contains a ".", we need to quote it within the child path
                    if (childName.contains(".")) {
                        // For example, the child name a.b under path DB1.a.b becomes DB1."a.b", so
                        // the dot inside the name is not treated as a separator. String.replace
                        // swaps every occurrence of the name in the path, not just the last one.
                        childPath = childPath.replace(childName, "\"%s\"".formatted(childName));
                    }

                    // The node id comes from the device context, so child nodes are in the same
                    // namespace form that parseNda reads back on the next browse or read.
                    NodeId childNodeId = device.getDeviceContext().nodeId(childPath);
                    var reference = new Reference(nodeId, NodeIds.HasComponent, childNodeId.expanded(), Reference.Direction.FORWARD);

                    references.add(reference);
                }

                // A symbol is a variable when it is a field or index item, a DTL of any hierarchy,
                // or an array with a defined value type. Everything else, such as a plain
                // structure, is typed as an object.
                boolean isVariable = hierarchyType == AglHierarchyType.ITEM
                    && (segmentType == AglSegmentType.FIELD || segmentType == AglSegmentType.INDEX);

                isVariable |= systemType == AglSystemType.S7_DTL;
                isVariable |= hierarchyType == AglHierarchyType.ARRAY && valueType != AglValueType.UNDEFINED;

                if (isVariable) {
                    references.add(new Reference(nodeId, NodeIds.HasTypeDefinition, NodeIds.BaseVariableType.expanded(), Reference.Direction.FORWARD));
                } else {
                    references.add(new Reference(nodeId, NodeIds.HasTypeDefinition, NodeIds.BaseObjectType.expanded(), Reference.Direction.FORWARD));
                }

                return new ReferenceResult.ReferenceList(references);
            } catch (Exception e) {
                logger.warnf("browse: NodeId unknown: %s", nodeId, e);
                return new ReferenceResult.BadNodeIdUnknown();
            }
        } else {
            logger.warnf("browse: NodeId unknown: %s", nodeId);
            return new ReferenceResult.BadNodeIdUnknown();
        }
    }

    @Override
    public ReferenceList gather(BrowseContext context, ViewDescription viewDescription, NodeId nodeId) {
        try {
            return symbolFsm.withSymbols(ctx -> gather(ctx.plcNodeName(), nodeId));
        } catch (UaException e) {
            logger.debug("gather: failed to gather references due to not having symbol info", e);
            return new ReferenceList(emptyList());
        }
    }

    /**
     * Links the device node and the PLC root node, named by the symbol context, in both
     * directions. There is an INVERSE HasComponent whose source is the PLC node and target is the
     * device node, and a FORWARD HasComponent from the device node to the PLC node. Browsing the
     * device therefore shows the PLC root as a child.
     */
    private ReferenceList gather(String plcNodeName, NodeId nodeId) {
        if (nodeId.equals(device.getDeviceContext().getDeviceNodeId())) {
            var references = List.of(
                    new Reference(
                        device.getDeviceContext().nodeId(plcNodeName),
                        NodeIds.HasComponent,
                        device.getDeviceContext().getDeviceNodeId().expanded(),
                        Reference.Direction.INVERSE),
                    new Reference(
                        device.getDeviceContext().getDeviceNodeId(),
                        NodeIds.HasComponent,
                        device.getDeviceContext().nodeId(plcNodeName).expanded(),
                        Reference.Direction.FORWARD));

            return new ReferenceList(references);
        } else {
            return new ReferenceList(emptyList());
        }
    }



    @Override
    public List<DataValue> read(ReadContext context, Double maxAge, TimestampsToReturn timestamps, List<ReadValueId> readValueIds) {
        try {
            return symbolFsm.withSymbols(ctx -> read(ctx, timestamps, readValueIds));
        } catch (UaException e) {
            logger.warn("read: failed to read due to no available symbol info.", e);
            return readValueIds.stream()
                .map(id -> new DataValue(e.getStatusCode()))
                .toList();
        }
    }

    /**
     * Resolves a batch of reads in three passes. First it classifies each item: an immediate
     * error, a non-Value attribute answered from symbol metadata, or a Value read deferred to the
     * batch. Second, it issues one device read for the deferred items. Third, it joins every
     * item's future in request order and turns each outcome into a DataValue.
     */
    private List<DataValue> read(SymbolFsm.SymbolContext ctx, TimestampsToReturn timestamps, List<ReadValueId> readValueIds) {
        // Each ReadValueId is wrapped so that its value or error can be set independently. The
        // list keeps request order, which the final mapping to DataValues depends on.
        var readItems = readValueIds.stream()
            .map(SiemensReadItem::from)
            .toList();

        // Collects only the Value reads that need a device round trip. Every other item is settled
        // during this loop.
        var valueItems = new ArrayList<SiemensReadItem>();

        // split out items into errors and values
        for (SiemensReadItem item : readItems) {
            var readValueId = item.getReadValueId();
            var address = item.getAddress();
            // A null address means the node id did not parse as a device address. Such items fail
            // immediately with status 0x80020000 and never reach AgLink.
            if (address != null) {
                try {
                    long handle = ctx.getHandle(address);
                    var hierarchyType = AgLink.symbolic_GetHierarchyType(handle);
                    var segmentType = AgLink.symbolic_GetSegmentType(handle);
                    var valueType = AgLink.symbolic_GetValueType(handle);

                    // An attribute id that the OPC UA enum does not know maps to null and gets
                    // status 0x80350000 below.
                    var attributeId = AttributeId.from(readValueId.getAttributeId()).orElse(null);
                    if (attributeId != null) {
                        // For example, a field, an index element such as arr[2], a DTL structure,
                        // or an array with a defined value type is handled as a variable. A
                        // structure that is not a DTL falls to the object branch.
                        if ((hierarchyType == AglHierarchyType.ITEM && (segmentType == AglSegmentType.FIELD || segmentType == AglSegmentType.INDEX)) ||
                            (hierarchyType == AglHierarchyType.STRUCTURE && AgLink.symbolic_GetSystemType(handle) == AglSystemType.S7_DTL) ||
                            (hierarchyType == AglHierarchyType.ARRAY && valueType != AglValueType.UNDEFINED)) {
                            try {
                                // Only Value needs the device, so those items are deferred to the
                                // batch. Every other attribute is answered from symbol metadata
                                // right away.
                                if (attributeId != AttributeId.Value) {
                                    Variant v = deriveVariableAttribute(
                                        handle, segmentType, readValueId.getNodeId(), attributeId);
                                    item.setValue(v);
                                } else {
                                    valueItems.add(item);
                                }
                            } catch (UaException e) {
                                item.setError(e.getStatusCode());
                            }
                        } else {
                            try {
                                var v = deriveObjectAttribute(
                                    handle, segmentType, readValueId.getNodeId(), attributeId);
                                item.setValue(v);
                            } catch (UaException e) {
                                item.setError(e.getStatusCode());
                            }
                        }
                    } else {
                        item.setError(0x80350000L);
                    }
                } catch (Exception e) {
                    // Any exception from the handle lookup or the metadata calls marks just this
                    // item as unknown with 0x80340000. The rest of the batch continues.
                    logger.debugf("read: NodeId unknown: %s", readValueId.getNodeId(), e);
                    item.setError(0x80340000L);
                }
            } else {
                logger.errorf("read: not a NodeDeviceAddress: %s", readValueId.getNodeId());
                item.setError(0x80020000L);
            }
        }

        // process value items
        if (!SiemensLicenseManager.getInstance().isTrialExpired()) {
            // Runs only while the trial has not expired. Otherwise no device read is issued and
            // only the Value items get 0x810E0000, while metadata attributes resolved above still
            // succeed.
            processReadValueItems(ctx, valueItems);
        } else {
            valueItems.forEach(item -> item.setError(0x810E0000L));
        }

        // resolve all read items to full DataValues
        var resultsFuture = FutureUtils.sequence(readItems.stream().map(SiemensReadItem::getFuture));

        // The sequence future joins every item's future in request order, including items that
        // already failed. get() therefore returns one outcome per ReadValueId.
        try {
            var results = resultsFuture.get();
            // One timestamp is taken after all outcomes are in and is used as both source and
            // server time for every good value. applyTimestamps then keeps only the kinds the
            // client asked for.
            var timestamp = DateTime.now();

            return results.stream().map(r -> {
                if (r instanceof SiemensReadItem.ReadResult.Success success) {
                    return DataValue.newValue()
                        .setValue(success.value())
                        .setStatus(StatusCode.GOOD)
                        .setSourceTime(timestamp)
                        .setServerTime(timestamp)
                        .applyTimestamps(AttributeId.Value, timestamps)
                        .build();
                } else if (r instanceof SiemensReadItem.ReadResult.Failure failure) {
                    return new DataValue(failure.error());
                } else {
                    throw new IllegalStateException("unknown result: " + r.getClass());
                }
            }).toList();
        } catch (ExecutionException e) {
            // If the join fails, every request gets the same status: the one carried by the
            // exception if present, otherwise 0x80020000. The result still has exactly one entry
            // per ReadValueId.
            logger.error("read: error reading values", e);
            var status = extractStatusCode(e).orElse(new StatusCode(0x80020000L));
            return Collections.nCopies(readValueIds.size(), new DataValue(status));
        } catch (InterruptedException e) {
            logger.error("read: error reading values", e);
            // Restores the interrupt flag before returning, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            var status = extractStatusCode(e).orElse(new StatusCode(0x80020000L));
            return Collections.nCopies(readValueIds.size(), new DataValue(status));
        }
    }

    /**
     * Answers non-Value attributes for nodes classified as objects, using symbol metadata only.
     * Index segments are named by the last path segment and other nodes by the symbol name. Write
     * masks and EventNotifier are fixed at 0. Any other attribute, including Value, throws
     * UaException with 0x80350000, which read turns into the item's error.
     */
    private Variant deriveObjectAttribute(
        long handle,
        AglSegmentType segmentType,
        NodeId nodeId,
        AttributeId attributeId) throws UaException {

        switch (attributeId) {
            case NodeId:
                return new Variant(nodeId);

            case NodeClass:
                return new Variant(NodeClass.Object);

            case BrowseName:
                // Index segments use the last segment of their path, for example arr[3], rather
                // than the symbol name.
                if (segmentType == AglSegmentType.INDEX) {
                    QualifiedName qn = device.getDeviceContext().qualifiedName(getArrayElementName(handle));
                    return new Variant(qn);
                } else {
                    String name = AgLink.symbolic_GetName(handle);
                    QualifiedName qn = device.getDeviceContext().qualifiedName(name);
                    return new Variant(qn);
                }

            case DisplayName:
                if (segmentType == AglSegmentType.INDEX) {
                    return new Variant(LocalizedText.english(getArrayElementName(handle)));
                } else {
                    String name = AgLink.symbolic_GetName(handle);
                    return new Variant(LocalizedText.english(name));
                }

            case Description:
                try {
                    // The comment is requested with 1033 and 0xff as arguments. Any Throwable
                    // yields a null LocalizedText, so Description never becomes an item error.
                    String comment = AgLink.symbolic_GetComment(handle, 1033, 0xff);
                    return new Variant(LocalizedText.english(comment));
                } catch (Throwable t) {
                    return new Variant(LocalizedText.NULL_VALUE);
                }

            // A write mask of 0 reports that no attribute of the node is writable through
            // attribute writes. This agrees with write refusing non-Value attributes.
            case WriteMask:
            case UserWriteMask:
                return new Variant(Unsigned.uint(0));

            case EventNotifier:
                return new Variant(Unsigned.ubyte(0));

            default:
                throw new UaException(0x80350000L);
        }
    }

    /**
     * Answers every non-Value attribute for nodes classified as variables. It shares the naming,
     * description and mask logic of deriveObjectAttribute and adds DataType, ValueRank,
     * ArrayDimensions, access levels, sampling interval and historizing. Unknown attributes throw
     * 0x80350000.
     */
    private Variant deriveVariableAttribute(
        long handle,
        AglSegmentType segmentType,
        NodeId nodeId,
        AttributeId attributeId) throws UaException {

        switch (attributeId) {
            case NodeId:
                return new Variant(nodeId);

            case NodeClass:
                return new Variant(NodeClass.Variable);

            case BrowseName:
                if (segmentType == AglSegmentType.INDEX) {
                    QualifiedName qn = device.getDeviceContext().qualifiedName(getArrayElementName(handle));
                    return new Variant(qn);
                } else {
                    String name = AgLink.symbolic_GetName(handle);
                    QualifiedName qn = device.getDeviceContext().qualifiedName(name);
                    return new Variant(qn);
                }

            case DisplayName:
                if (segmentType == AglSegmentType.INDEX) {
                    return new Variant(LocalizedText.english(getArrayElementName(handle)));
                } else {
                    String name = AgLink.symbolic_GetName(handle);
                    return new Variant(LocalizedText.english(name));
                }

            case Description:
                try {
                    String comment = AgLink.symbolic_GetComment(handle, 1033, 0xff);
                    return new Variant(LocalizedText.english(comment));
                } catch (Throwable t) {
                    return new Variant(LocalizedText.NULL_VALUE);
                }

            case WriteMask:
            case UserWriteMask:
                return new Variant(Unsigned.uint(0));

            case DataType:
                // The data type comes from getDataTypeId, which may open and free a temporary
                // access handle to inspect the element's system type.
                return new Variant(getDataTypeId(handle));

            case ValueRank:
                // Only S7 arrays report a rank equal to their dimension count, for example 2 for a
                // two-dimensional array. Everything else, including a single element addressed by
                // index, reports -1.
                if (AgLink.symbolic_GetSystemType(handle) == AglSystemType.S7_Array) {
                    int dims = AgLink.symbolic_GetArrayDimensionCount(handle);
                    return new Variant(dims);
                } else {
                    return new Variant(-1);
                }

            // Returns one length per dimension for S7 arrays and a null Variant for any other
            // symbol.
            case ArrayDimensions:
                if (AgLink.symbolic_GetSystemType(handle) == AglSystemType.S7_Array) {
                    var dimensionCount = AgLink.symbolic_GetArrayDimensionCount(handle);
                    var dimensions = new UInteger[dimensionCount];
                    for (int i = 0; i < dimensionCount; i++) {
                        // Bounds are inclusive. For example, Lower 1 and Upper 10 give a length of
                        // 10, and Lower 0 and Upper 0 give 1.
                        var dimension = AgLink.symbolic_GetArrayDimension(handle, i);
                        // bounds are inclusive
                        dimensions[i] = UInteger.valueOf(dimension.Upper - dimension.Lower + 1);
                    }
                    return Variant.ofUInt32Array(dimensions);
                } else {
                    return Variant.NULL_VALUE;
                }


            case AccessLevel:
            case UserAccessLevel:
                // The PLC permission maps directly to the OPC UA access level; NONE, DISABLED and
                // UNDEFINED all mean no access. UserAccessLevel returns the same value, so rights
                // are not distinguished per user.
                var permissionType = AgLink.symbolic_GetPermissionType(handle);
                Variant permission = switch (permissionType) {
                    case NONE, DISABLED, UNDEFINED -> new Variant(AccessLevel.toValue(AccessLevel.NONE));
                    case WRITE -> new Variant(AccessLevel.toValue(AccessLevel.WRITE_ONLY));
                    case READ -> new Variant(AccessLevel.toValue(AccessLevel.READ_ONLY));
                    case READ_WRITE -> new Variant(AccessLevel.toValue(AccessLevel.READ_WRITE));
                };

                return permission;

            case MinimumSamplingInterval:
                // These are fixed for every variable: a 100 ms minimum sampling interval and no
                // history.
                return new Variant(100.0);

            case Historizing:
                return new Variant(false);

            case Value:
                // Within this class, Value never reaches this point because read diverts it to the
                // batch. Any other caller gets status 0x80020000.
                throw new UaException(0x80020000L);

            default:
                throw new UaException(0x80350000L);
        }
    }

    /**
     * Reads the deferred Value items in one device call. For each item it creates an access
     * handle, rejects undefined element types and unreadable permissions, and wraps the rest in an
     * AglSymbolicRW sized from the access. It then calls symbolicRead once, decodes each buffer as
     * an array or a scalar, and sets a value or error on every item. Handles held by
     * AglSymbolicRWs are freed in the outer finally, whatever happens.
     */
    private void processReadValueItems(SymbolFsm.SymbolContext ctx, ArrayList<SiemensReadItem> valueItems) {
        var validSymbolicRWs = new ArrayList<Pair<AglSymbolicRW, SiemensReadItem>>();
        // An empty list skips everything, including the device call.
        if (!valueItems.isEmpty()) {
            try {
                for (var item : valueItems) {
                    var address = item.getAddress();
                    assert address != null; // already checked earlier
                    Long accessHandle = null;
                    try {
                        long nodeHandle = ctx.getHandle(address);
                        // The access handle is native and must be freed. It stays in accessHandle
                        // until ownership passes to an AglSymbolicRW, so the finally block below
                        // frees it on each early continue and on AglIOException.
                        accessHandle = AgLink.symbolic_CreateAccess(nodeHandle);

                        // check if we can access this value
                        if (AgLink.symbolic_GetAccessElementValueType(accessHandle) == AglValueType.UNDEFINED) {
                            // Items whose access element type is UNDEFINED fail here with
                            // 0x80890000 and are left out of the device read.
                            item.setError(0x80890000L);
                            logger.debugf("read: unable to read undefined value type for '%s'", address);
                            continue;
                        }
                        // check read permissions
                        var permissionType = AgLink.symbolic_GetPermissionType(nodeHandle);
                        // Only READ and READ_WRITE pass. WRITE, NONE, DISABLED and UNDEFINED
                        // symbols get 0x803A0000, and their access handle is released by the
                        // finally block.
                        if (permissionType != AglPermissionType.READ && permissionType != AglPermissionType.READ_WRITE) {
                            item.setError(new StatusCode(0x803A0000L));
                            logger.debugf("read: Node '%s' is not readable (permission: %s)", address, permissionType);
                            continue;
                        }
                        // we should be good now
                        int bufferSizeInBytes = AgLink.symbolic_GetAccessBufferSize(accessHandle);
                        // From here on, the handle is freed only by the outer finally, which
                        // releases every handle held in validSymbolicRWs. Handles of rejected
                        // items were already freed by the inner finally, so no handle is freed
                        // twice.
                        validSymbolicRWs.add(Pair.of(new AglSymbolicRW(accessHandle, bufferSizeInBytes), item));
                        // transferred responsibility of access handle to AglSymbolicRW in the code above, set it to null to
                        // prevent the finally block from closing the access handle
                        accessHandle = null;
                    } catch (AglIOException e) {
                        item.setError(0x80890000L);
                        logger.debugx(e, () -> format("read: unable to create symbolic access for '%s'. %s", item.getAddress(), exceptionInfo(e)));
                    } finally {
                        if (accessHandle != null) { // only when no AglSymbolicRW took ownership
                            AgLink.symbolic_FreeHandle(accessHandle);
                        }
                    }
                }

                // One batched read covers every accepted item. A true result means every access
                // succeeded, which lets the loop below skip the per-item result check.
                boolean allOk = device.getClient().symbolicRead(
                    validSymbolicRWs.stream()
                        .map(Pair::getLeft)
                        .toList());

                // if not everything succeeded, check each item individually
                for (var pair : validSymbolicRWs) {
                    var item = pair.getRight();
                    var rw = pair.getLeft();
                    // The node handle is looked up again to learn whether the symbol is an S7
                    // array. A UaException from this lookup is caught below and applied to all
                    // value items.
                    long nodeHandle = ctx.getHandle(item.getAddress());
                    // When allOk is false, an item counts as read only if both its result and its
                    // sError are 0. Otherwise it gets 0x80010000 and its result codes are logged
                    // at debug level.
                    if (allOk || (rw.getResult() == 0 && rw.getSError() == 0)) {
                        var accessType = AgLink.symbolic_GetAccessElementSystemType(rw.getAccessHandle());
                        var valueType = AgLink.symbolic_GetAccessElementValueType(rw.getAccessHandle());
                        var systemType = AgLink.symbolic_GetSystemType(nodeHandle);
                        Variant value;

                        // Arrays are decoded as a whole using the node's dimensions. Everything
                        // else is decoded from element 0 of the buffer.
                        if (systemType == AglSystemType.S7_Array) {
                            value = getArrayFromBuffer(rw, nodeHandle, accessType, valueType);
                        } else {
                            value = getValueFromBuffer(rw, accessType, valueType);
                        }
                        item.setValue(value);
                    } else {
                        item.setError(0x80010000L);
                        logger.debugx(() -> format("read: read from '%s' failed: %s", item.getAddress(), resultInfo(rw.getResult(), rw.getSError())));
                    }
                }
            } catch (AglIOException e) {
                // A library I/O failure from any step, including the batched read itself, leads to
                // setError with 0x80310000 on every value item.
                valueItems.forEach(item -> item.setError(0x80310000L));

                logger.debugx(e, () -> format("read: read call failed: %s", exceptionInfo(e)));
            } catch (UaException e) {
                // A UaException here comes from ctx.getHandle while processing results. Its own
                // status is applied to every value item.
                logger.debug("read: read call failed due to not having symbol info", e);
                valueItems.forEach(item -> item.setError(e.getStatusCode()));
            } catch (Exception e) {
                valueItems.forEach(item -> item.setError(0x80310000L));

                logger.warn("read: read call failed", e);
            } finally {
                // no matter what happens, we must free these resources
                validSymbolicRWs.forEach(pair -> AgLink.symbolic_FreeHandle(pair.getLeft().getAccessHandle()));
            }
        }
    }

    /**
     * Returns the text after the last dot of the symbol path. For example, DB1.arr[3] gives
     * arr[3]. A path without a dot is returned whole, because lastIndexOf returns -1 and the
     * substring then starts at 0.
     */
    private static String getArrayElementName(long handle) {
        final String path = AgLink.symbolic_GetPath(handle, 0xFF).StringBuffer;
        final String name = path.substring(path.lastIndexOf('.') + 1);
        return name;
    }

    @Override
    public List<StatusCode> write(WriteContext context, List<WriteValue> writeValues) {
        try {
            return symbolFsm.withSymbols(ctx -> write(ctx, writeValues));
        } catch (UaException e) {
            logger.debug("write: failed to write due to no available symbol info.", e);
            return writeValues.stream()
                .map(value -> e.getStatusCode())
                .toList();
        }
    }

    /**
     * Handles a batch of writes in two passes. First, each item is checked: it must have a device
     * address, target Value, have an unexpired license, carry write permission and be a
     * variable-like node. Items that fail get a status right away. Second, the accepted items get
     * their own access handle and filled buffer and are sent in one symbolicWrite call. The final
     * statuses are gathered from every write item.
     */
    private List<StatusCode> write(SymbolFsm.SymbolContext ctx, List<WriteValue> writeValues) {
        var writeItems = writeValues.stream()
            .map(SiemensWriteItem::from)
            .toList();

        var valueItems = new ArrayList<SiemensWriteItem>();

        // split out items into errors and values
        for (SiemensWriteItem item : writeItems) {
            var writeValue = item.getWriteValue();
            var address = item.getAddress();
            // An attribute id unknown to the OPC UA enum becomes null, which the branch below
            // reports as 0x80350000.
            var attributeId = AttributeId.from(writeValue.getAttributeId()).orElse(null);
            if (address != null) {
                // Only Value writes proceed. A Value write after trial expiry gets 0x810E0000, a
                // null attribute gets 0x80350000, and any other known attribute gets 0x803B0000.
                if (attributeId != AttributeId.Value || SiemensLicenseManager.getInstance().isTrialExpired()) {
                    if (attributeId == AttributeId.Value) {
                        item.setStatus(0x810E0000L);
                    } else if (attributeId == null) {
                        item.setStatus(new StatusCode(0x80350000L));
                    } else {
                        item.setStatus(new StatusCode(0x803B0000L));
                    }
                } else {
                    try {
                        long handle = ctx.getHandle(address);
                        var hierarchyType = AgLink.symbolic_GetHierarchyType(handle);
                        var segmentType = AgLink.symbolic_GetSegmentType(handle);
                        var permissionType = AgLink.symbolic_GetPermissionType(handle);

                        // check if we have write permissions or read/write permissions
                        if (permissionType != AglPermissionType.WRITE && permissionType != AglPermissionType.READ_WRITE) {
                            // Permission is checked before the node kind, so a symbol without
                            // write permission reports 0x803B0000 even when it is a variable.
                            item.setStatus(new StatusCode(0x803B0000L));
                            logger.debugf("write: Node '%s' is not writable (permission: %s)", address, permissionType);
                        } else if ((hierarchyType == AglHierarchyType.ITEM && (segmentType == AglSegmentType.FIELD || segmentType == AglSegmentType.INDEX)) ||
                            (hierarchyType == AglHierarchyType.STRUCTURE && AgLink.symbolic_GetSystemType(handle) == AglSystemType.S7_DTL) ||
                            (hierarchyType == AglHierarchyType.ARRAY)) {
                            // Accepted nodes are field or index items, DTL structures and arrays
                            // of any value type. Other nodes, such as plain structures, fall
                            // through to 0x803B0000.
                            valueItems.add(item);
                        } else {
                            item.setStatus(new StatusCode(0x803B0000L));
                        }
                    } catch (Exception e) {
                        logger.debugf("write: NodeId unknown: %s", writeValue.getNodeId(), e);
                        // Any exception from the handle lookup or the metadata calls marks only
                        // this item as unknown with 0x80340000.
                        item.setStatus(new StatusCode(0x80340000L));
                    }
                }
            } else {
                logger.errorf("write: not a NodeDeviceAddress: %s", writeValue.getNodeId());
                item.setStatus(new StatusCode(0x80020000L));
            }
        }

        // Each accepted item gets its own access handle and filled buffer. Items that fail get
        // their status here, the lambda returns null for them, and the nonNull filter drops them,
        // so only fully prepared pairs reach the device.
        if (!valueItems.isEmpty()) {
            // this could be empty if all items fail to create symbolic access
            var validSymbolicRWs = valueItems.stream()
                .map(item -> {
                    var writeValue = item.getWriteValue();
                    // This is the raw Java value inside the written Variant. Scalar writes expect
                    // a boxed scalar, while array writes expect a Java array or a Matrix.
                    var value = writeValue.getValue().getValue();
                    String address = item.getAddress();
                    Long accessHandle = null;
                    try {
                        long nodeHandle = ctx.getHandle(address);
                        String range = writeValue.getIndexRange();

                        // a blank index range writes the whole value
                        if (range != null && !range.isBlank()) {
                            // For example, range "3" parses to a single bound with low and high
                            // both 3 and passes. "2:4" has different low and high values and "1,2"
                            // has two bounds, so both are rejected with 0x80360000.
                            NumericRange numericRange = NumericRange.parse(range);
                            NumericRange.Bounds[] ignitionBounds = numericRange.getBounds();
                            if (ignitionBounds.length != 1 || !(ignitionBounds[0].getHigh() == ignitionBounds[0].getLow())) {
                                // there can only be one range which has the same high and low values
                                throw new UaException(0x80360000L);
                            }

                            // Index ranges are accepted only for one-dimensional arrays; anything
                            // else gets 0x803B0000.
                            if (AgLink.symbolic_GetArrayDimensionCount(nodeHandle) != 1) {
                                // ranges can only be applied to arrays of 1 dimension
                                throw new UaException(0x803B0000L);
                            }

                            var siemensDimensions = AgLink.symbolic_GetArrayDimension(nodeHandle, 0);

                            // our determined index needs to be the Siemens lower bound index, plus the ignition lower bound index
                            int determinedIndex = siemensDimensions.Lower + ignitionBounds[0].getLow();
                            // For example, a PLC array declared 1..10 written with index range 3
                            // gives 1 + 3 = 4, so element [4] is written. Index 9 gives element
                            // [10]. Index 10 gives 11, which exceeds Upper 10 and is rejected.
                            if (determinedIndex > siemensDimensions.Upper) {
                                throw new UaException(0x80360000L);
                            }

                            // The element is addressed by appending the computed index, such as
                            // DB1.arr[4], to the array's address.
                            address += "[" + determinedIndex + "]";

                            // The handle is resolved again for the element path, so the access and
                            // buffer created below cover just that one element.
                            nodeHandle = ctx.getHandle(address);

                            try {
                                // The first element of the written array is used as the scalar
                                // value. A value that is not an array makes Array.get throw
                                // IllegalArgumentException, which becomes 0x80740000. An empty
                                // array throws ArrayIndexOutOfBoundsException, which the outer
                                // catch handles.
                                value = Variant.of(Array.get(value.getValue(), 0));
                            } catch (IllegalArgumentException e) {
                                // a range was given but the value is not an array
                                throw new UaException(0x80740000L, e);
                            }
                        }
                        // From here the lambda owns the access handle. On failure it is freed in
                        // the catch block. On success it travels inside the returned AglSymbolicRW
                        // and is freed after the batched write.
                        accessHandle = AgLink.symbolic_CreateAccess(nodeHandle);
                        int bufferSizeInBytes = AgLink.symbolic_GetAccessBufferSize(accessHandle);
                        var rw = new AglSymbolicRW(accessHandle, bufferSizeInBytes);

                        var accessType = AgLink.symbolic_GetAccessElementSystemType(rw.getAccessHandle());
                        var valueType = AgLink.symbolic_GetAccessElementValueType(rw.getAccessHandle());
                        var systemType = AgLink.symbolic_GetSystemType(nodeHandle);

                        // S7 arrays are filled element by element from an array Variant.
                        // Everything else, including an element selected by index range, is filled
                        // from a scalar.
                        if (systemType == AglSystemType.S7_Array) {
                            setArrayInBuffer(value, rw, valueType, accessType, nodeHandle);
                        } else {
                            setValueInBuffer(value, rw, valueType, accessType);
                        }

                        return Pair.of(rw, item);
                    } catch (Exception e) {
                        // catch all exceptions regardless
                        logger.debugf("write: error creating AglSymbolicRW, address=%s, value=%s", address, value, e);
                        // extractStatusCode keeps a status carried by a UaException, such as a
                        // range or type error from the buffer setters. Other exceptions, for
                        // example ArrayIndexOutOfBoundsException from a too-short array, fall back
                        // to 0x80010000.
                        StatusCode status = extractStatusCode(e).orElse(new StatusCode(0x80010000L));
                        item.setStatus(status);
                        if (accessHandle != null) {
                            // Any Throwable raised while freeing is ignored, so the item keeps the
                            // status that was just set.
                            try {
                                AgLink.symbolic_FreeHandle(accessHandle);
                            } catch (Throwable t) {
                                // ignored
                            }
                        }
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();

            // The device is contacted only when at least one item was fully prepared.
            if (!validSymbolicRWs.isEmpty()) {
                try {
                    boolean allOk = device.getClient()
                        .symbolicWrite(
                            validSymbolicRWs.stream()
                                .map(Pair::getLeft)
                                .toList());

                    for (var pair : validSymbolicRWs) {
                        var rw = pair.getLeft();
                        var item = pair.getRight();
                        // After a partial failure, an item is good when its own result code is 0.
                        // Its sError appears only in the debug log for failed items.
                        if (allOk || rw.getResult() == 0) {
                            item.setStatus(StatusCode.GOOD);
                        } else {
                            logger.debugx(() -> format("write: write to '%s' failed: %s", item.getAddress(), resultInfo(rw.getResult(), rw.getSError())));
                            item.setStatus(new StatusCode(0x80010000L));
                        }
                    }
                } catch (Exception e) {
                    if (e instanceof AglIOException) {
                        logger.debugx(((AglIOException) e), () -> format("write: write call failed. %s", exceptionInfo((AglIOException) e)));
                    } else {
                        logger.debug("write: write call failed", e);
                    }
                    // setStatus with 0x80310000 is applied to every entry of valueItems, not only
                    // to those that reached the batch.
                    var status = new StatusCode(0x80310000L);
                    valueItems.forEach(item -> item.setStatus(status));
                } finally {
                    // no matter what happens, we must free these resources
                    validSymbolicRWs.forEach(pair -> AgLink.symbolic_FreeHandle(pair.getLeft().getAccessHandle()));
                }
            }
        }
        // Collects the status of every write item, in the order of writeItems, using this
        // fragment's logger.
        return SiemensWriteItem.getStatusCodes(writeItems, logger);
    }


    /**
     * This callback and the three below forward data-item and monitoring-mode changes straight to
     * this fragment's own subscription model.
     */
    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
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

    //region: NodeId lookups

    private static NodeId getDataTypeId(long handle) {
        // Maps a symbol's value type to an OPC UA data type node id. It looks more closely only
        // where the value type is ambiguous: UINT8 may be a Bool, UINT64 may be an LDT, and
        // system-specific types need the access element's type. Anything without a mapping becomes
        // BaseDataType. Temporary access handles are always freed in finally.
        NodeId id;
        var systemType = AgLink.symbolic_GetSystemType(handle);
        var valueType = AgLink.symbolic_GetValueType(handle);
        switch (valueType) {
            // UINT8 alone cannot distinguish Bool from Byte, so a temporary access handle is
            // opened to read the element's system type. A handle value of 0 means none was
            // created, so none is freed.
            case UINT8: {
                long accessHandle = 0;
                try {
                    accessHandle = AgLink.symbolic_CreateAccess(handle);
                    systemType = AgLink.symbolic_GetAccessElementSystemType(accessHandle);
                    if (systemType == AglSystemType.S7_Bool) {
                        id = NodeIds.Boolean;
                    } else {
                        id = NodeIds.Byte;
                    }
                } finally {
                    if (accessHandle != 0)
                        AgLink.symbolic_FreeHandle(accessHandle);
                }
                break;
            }

            // Character types map to signed integers of the same width: CHAR8 to SByte, CHAR16 to
            // Int16 and CHAR32 to Int32. The CHAR8 and CHAR16 mappings match the casts in the
            // buffer decoders.
            case CHAR8:
            case INT8:
                id = NodeIds.SByte;
                break;

            case UINT16:
                id = NodeIds.UInt16;
                break;

            case CHAR16:
            case INT16:
                id = NodeIds.Int16;
                break;

            case CHAR32:
            case INT32:
                id = NodeIds.Int32;
                break;

            case UINT32:
                id = NodeIds.UInt32;
                break;

            case INT64:
                id = NodeIds.Int64;
                break;

            case UINT64:
                // LDT is UINT64
                id = systemType == AglSystemType.S7_LDT ? NodeIds.DateTime : NodeIds.UInt64;
                break;

            case FLOAT32:
                id = NodeIds.Float;
                break;

            case FLOAT64:
                id = NodeIds.Double;
                break;

            // All string widths are reported as String.
            case STRING8:
            case STRING16:
            case STRING32:
                id = NodeIds.String;
                break;

            case SYSTEM_SPECIFIC:
                // Counters are recognized from the node's system type without opening an access
                // handle. Other system-specific types use the access element's type: S5Time
                // becomes UInt32 milliseconds, Date_And_Time and DTL become DateTime, and anything
                // else becomes BaseDataType.
                if (systemType == AglSystemType.S7_Counter) {
                    id = NodeIds.UInt16;
                    break;
                }

                long accessHandle = 0;
                try {
                    accessHandle = AgLink.symbolic_CreateAccess(handle);
                    systemType = AgLink.symbolic_GetAccessElementSystemType(accessHandle);
                    if (systemType == AglSystemType.S7_S5Time) {
                        id = NodeIds.UInt32;
                    } else if (systemType == AglSystemType.S7_Date_And_Time || systemType == AglSystemType.S7_DTL) {
                        id = NodeIds.DateTime;
                    } else if (systemType == AglSystemType.S7_Counter) {
                        id = NodeIds.UInt16;
                    } else {
                        id = NodeIds.BaseDataType;
                    }
                } finally {
                    if (accessHandle != 0)
                        AgLink.symbolic_FreeHandle(accessHandle);
                }

                break;

            default:
                id = NodeIds.BaseDataType;
        }
        return id;
    }

    //endregion

    //region: AglHandleValue methods

    private static Variant getValueFromBuffer(AglSymbolicRW rw, AglSystemType accessType, AglValueType valueType) {
        // Decodes element 0 of a read buffer into a scalar Variant. The decoder is chosen by value
        // type and, for UINT8, UINT64 and system-specific values, also by the access element's
        // system type. Types without a case, such as CHAR32, STRING32 or an unlisted system type,
        // give a null Variant rather than an error.
        final Variant variant;
        switch (valueType) {
            case UINT8: {
                short value = AgLink.symbolic_GetAccessBufferUInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                // A Bool is stored in a UINT8 element, and any non-zero byte reads as true.
                if (accessType == AglSystemType.S7_Bool) {
                    variant = new Variant(value != 0);
                } else {
                    variant = new Variant(Unsigned.ubyte(value));
                }
                break;
            }

            case INT8: {
                byte value = AgLink.symbolic_GetAccessBufferInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                variant = new Variant(value);
                break;
            }

            case CHAR8: {
                char c = AgLink.symbolic_GetAccessBufferChar8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                // CHAR8 is exposed as SByte, and the cast keeps only the low 8 bits; for example,
                // char 200 becomes byte -56.
                variant = new Variant((byte) c);
                break;
            }

            case INT16: {
                short value = AgLink.symbolic_GetAccessBufferInt16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                variant = new Variant(value);
                break;
            }

            case CHAR16: {
                char c = AgLink.symbolic_GetAccessBufferChar16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                // CHAR16 is exposed as Int16 in the same way; for example, char 0xFFFF becomes -1.
                variant = new Variant((short) c);
                break;
            }

            case INT32: {
                int value = AgLink.symbolic_GetAccessBufferInt32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                variant = new Variant(value);
                break;
            }

            case INT64: {
                long value = AgLink.symbolic_GetAccessBufferInt64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                variant = new Variant(value);
                break;
            }

            case UINT16: {
                int value = AgLink.symbolic_GetAccessBufferUInt16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                variant = new Variant(Unsigned.ushort(value));
                break;
            }

            case UINT32: {
                long value = AgLink.symbolic_GetAccessBufferUInt32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                variant = new Variant(Unsigned.uint(value));
                break;
            }

            case UINT64: {
                BigInteger value = AgLink.symbolic_GetAccessBufferUInt64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                // An LDT holds nanoseconds since the epoch. For example, 1_000_000_001_500_000_000
                // splits into 1_000_000_001 seconds and 500_000_000 nanoseconds for
                // Instant.ofEpochSecond.
                if (accessType == AglSystemType.S7_LDT) {
                    BigInteger nanos = value.mod(BIG_BILLION);
                    BigInteger seconds = value.divide(BIG_BILLION);
                    variant = Variant.ofDateTime(new DateTime(Instant.ofEpochSecond(seconds.longValue(), nanos.longValue())));
                } else {
                    variant = new Variant(Unsigned.ulong(value));
                }
                break;
            }

            case FLOAT32: {
                float value = AgLink.symbolic_GetAccessBufferFloat32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                variant = new Variant(value);
                break;
            }

            case FLOAT64: {
                double value = AgLink.symbolic_GetAccessBufferFloat64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                variant = new Variant(value);
                break;
            }

            case STRING8: {
                // The string size reported for this access is passed as the maximum length the
                // decoder may return.
                int maxLength = AgLink.symbolic_GetAccessStringSize(rw.getAccessHandle());
                AglString8Result result = AgLink.symbolic_GetAccessBufferString8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, maxLength);
                // CharCount limits the string to the characters actually used, so any padding in
                // the buffer is left out. Decoded as UTF-8, matching how it is written.
                String s = new String(result.StringBuffer, 0, result.CharCount, StandardCharsets.UTF_8);
                variant = new Variant(s);
                break;
            }

            case STRING16: {
                int maxLength = AgLink.symbolic_GetAccessStringSize(rw.getAccessHandle());
                AglStringResult result = AgLink.symbolic_GetAccessBufferString16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, maxLength);
                // The 16-bit string result is used as returned, without the CharCount trimming
                // applied to STRING8.
                variant = new Variant(result.StringBuffer);
                break;
            }

            case SYSTEM_SPECIFIC: {
                switch (accessType) {
                    case S7_S5Time: {
                        // An S5Time is read already converted to milliseconds and exposed as
                        // UInt32.
                        long value = AgLink.symbolic_GetAccessBufferS7_S5TimeMs(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                        variant = new Variant(Unsigned.uint(value));
                        break;
                    }

                    case S7_Date_And_Time: {
                        AglSymbolicGetAccessBufferS7DateandTimePartsResult result = AgLink.symbolic_GetAccessBufferS7_Date_and_TimeParts(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                        // The Calendar starts at the current time in the default zone, and every
                        // field from year to millisecond is then overwritten with the PLC parts.
                        // MONTH is zero-based, hence Month - 1: PLC month 1 becomes
                        // Calendar.JANUARY, which is 0.
                        Calendar c = Calendar.getInstance(TimeZone.getDefault());
                        c.set(Calendar.YEAR, result.Year);
                        c.set(Calendar.MONTH, result.Month - 1);
                        c.set(Calendar.DAY_OF_MONTH, result.Day);
                        c.set(Calendar.HOUR_OF_DAY, result.Hour);
                        c.set(Calendar.MINUTE, result.Minute);
                        c.set(Calendar.SECOND, result.Second);
                        c.set(Calendar.MILLISECOND, result.Millisecond);
                        DateTime dateTime = new DateTime(c.getTime());
                        variant = new Variant(dateTime);
                        break;
                    }

                    case S7_DTL: {
                        AglSymbolicGetAccessBufferS7DTLPartsResult aglDTL = AgLink.symbolic_GetAccessBufferS7_DTLParts(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                        // The DTL parts are a wall-clock time in the system default zone, and the
                        // offset valid at that local time turns them into an instant.
                        // LocalDateTime.of throws on out-of-range parts such as month 0. That
                        // exception reaches processReadValueItems' general catch, which fails
                        // every value item with 0x80310000.
                        LocalDateTime localDateTime = LocalDateTime.of(aglDTL.Year, aglDTL.Month, aglDTL.Day, aglDTL.Hour, aglDTL.Minute, aglDTL.Second, (int) aglDTL.Nanoseconds);
                        ZoneOffset zoneOffset = ZoneId.systemDefault().getRules().getOffset(localDateTime);
                        variant = Variant.ofDateTime(new DateTime(localDateTime.toInstant(zoneOffset)));
                        break;
                    }

                    case S7_Counter: {
                        // The counter value is wrapped as UShort and exposed as UInt16, the same
                        // type getDataTypeId reports for counters.
                        UShort value = UShort.valueOf(AgLink.symbolic_GetAccessBufferS7_Counter(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0));
                        variant = Variant.ofUInt16(value);
                        break;
                    }

                    default:
                        variant = Variant.NULL_VALUE;
                }
                break;
            }

            default:
                variant = Variant.NULL_VALUE;
        }
        return variant;
    }

    private static <T> T[] readBufferedArray(Class<T> clazz, int arrayLength, Function<Integer, T> bufferReader) {
        // Creates an array of the exact element class by reflection, so that, for example, a
        // UShort[] reaches Variant.ofUInt16Array instead of an Object[]. The unchecked cast holds
        // because the component type is clazz. Elements are read at indices 0 through arrayLength
        // - 1, and a length of 0 gives an empty array.
        T[] values = (T[]) Array.newInstance(clazz, arrayLength);
        for (int i = 0; i < arrayLength; i++) {
            values[i] = bufferReader.apply(i);
        }
        return values;
    }

    /**
     * Decodes a whole S7 array read. The element count comes from the access handle and the shape
     * from the node's inclusive bounds. A one-dimensional array yields a flat array Variant; more
     * dimensions yield a Matrix over the flat elements with that shape. For example, bounds 1..2
     * and 0..2 give dimensions [2, 3] and six elements. Element conversions match
     * getValueFromBuffer, and types without a case give a null Variant.
     */
    private static Variant getArrayFromBuffer(AglSymbolicRW rw, long nodeHandle, AglSystemType accessType, AglValueType valueType) {
        int dimensionCount = AgLink.symbolic_GetArrayDimensionCount(nodeHandle);
        int[] dimensions = new int[dimensionCount];
        for (int i = 0; i < dimensionCount; i++) {
            var dimension = AgLink.symbolic_GetArrayDimension(nodeHandle, i);
            dimensions[i] = dimension.Upper - dimension.Lower + 1; // bounds are inclusive
        }

        final long accessHandle = rw.getAccessHandle();
        final ByteBuffer buffer = rw.getBuffer();
        final int bufferLen = rw.getBufferLen();

        // The element count is taken from the access handle, not computed from the dimensions. It
        // sets how many elements are read into the flat array.
        int arrayLength = AgLink.symbolic_GetAccessBufferElementCount(accessHandle);
        final Variant variant;
        switch (valueType) {
            case UINT8: {
                if (accessType == AglSystemType.S7_Bool) {
                    Boolean[] value = readBufferedArray(Boolean.class, arrayLength, index -> {
                        return AgLink.symbolic_GetAccessBufferUInt8(accessHandle, buffer, bufferLen, index) != 0;
                    });

                    // One dimension gives a plain Boolean array Variant. Otherwise a Matrix pairs
                    // the flat array with the dimension lengths computed above. Every case below
                    // follows the same pattern.
                    variant = dimensionCount == 1 ? Variant.ofBooleanArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Boolean));
                } else {
                    UByte[] value = readBufferedArray(UByte.class, arrayLength, index -> {
                        return Unsigned.ubyte(AgLink.symbolic_GetAccessBufferUInt8(accessHandle, buffer, bufferLen, index));
                    });

                    variant = dimensionCount == 1 ? Variant.ofByteArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Byte));
                }
                break;
            }

            case UINT16: {
                UShort[] value = readBufferedArray(UShort.class, arrayLength, index -> {
                    return Unsigned.ushort(AgLink.symbolic_GetAccessBufferUInt16(accessHandle, buffer, bufferLen, index));
                });

                variant = dimensionCount == 1 ? Variant.ofUInt16Array(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.UInt16));
                break;
            }

            case UINT32: {
                UInteger[] value = readBufferedArray(UInteger.class, arrayLength, index -> {
                    return Unsigned.uint(AgLink.symbolic_GetAccessBufferUInt32(accessHandle, buffer, bufferLen, index));
                });

                variant = dimensionCount == 1 ? Variant.ofUInt32Array(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.UInt32));
                break;
            }

            case UINT64: {
                // Each LDT element is split into seconds and nanoseconds exactly as in the scalar
                // decoder.
                if (accessType == AglSystemType.S7_LDT) {
                    DateTime[] value = readBufferedArray(DateTime.class, arrayLength, index -> {
                        BigInteger b = AgLink.symbolic_GetAccessBufferUInt64(accessHandle, buffer, bufferLen, index);
                        BigInteger nanos = b.mod(BIG_BILLION);
                        BigInteger seconds = b.divide(BIG_BILLION);
                        return new DateTime(Instant.ofEpochSecond(seconds.longValue(), nanos.longValue()));
                    });

                    variant = dimensionCount == 1 ? Variant.ofDateTimeArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.DateTime));
                } else {
                    ULong[] value = readBufferedArray(ULong.class, arrayLength, index -> {
                        return Unsigned.ulong(AgLink.symbolic_GetAccessBufferUInt64(accessHandle, buffer, bufferLen, index));
                    });

                    variant = dimensionCount == 1 ? Variant.ofUInt64Array(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.UInt64));
                }
                break;
            }

            case INT8: {
                Byte[] value = readBufferedArray(Byte.class, arrayLength, index -> {
                    return AgLink.symbolic_GetAccessBufferInt8(accessHandle, buffer, bufferLen, index);
                });

                variant = dimensionCount == 1 ? Variant.ofSByteArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.SByte));
                break;
            }

            case CHAR8: {
                Byte[] value = readBufferedArray(Byte.class, arrayLength, index -> {
                    return (byte) AgLink.symbolic_GetAccessBufferChar8(accessHandle, buffer, bufferLen, index);
                });

                variant = dimensionCount == 1 ? Variant.ofSByteArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.SByte));
                break;
            }

            case INT16: {
                Short[] value = readBufferedArray(Short.class, arrayLength, index -> {
                    return AgLink.symbolic_GetAccessBufferInt16(accessHandle, buffer, bufferLen, index);
                });

                variant = dimensionCount == 1 ? Variant.ofInt16Array(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Int16));
                break;
            }

            case CHAR16: {
                Short[] value = readBufferedArray(Short.class, arrayLength, index -> {
                    return (short) AgLink.symbolic_GetAccessBufferChar16(accessHandle, buffer, bufferLen, index);
                });

                variant = dimensionCount == 1 ? Variant.ofInt16Array(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Int16));
                break;
            }

            case INT32: {
                Integer[] value = readBufferedArray(Integer.class, arrayLength, index -> {
                    return AgLink.symbolic_GetAccessBufferInt32(accessHandle, buffer, bufferLen, index);
                });

                variant = dimensionCount == 1 ? Variant.ofInt32Array(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Int32));
                break;
            }

            case INT64: {
                Long[] value = readBufferedArray(Long.class, arrayLength, index -> {
                    return AgLink.symbolic_GetAccessBufferInt64(accessHandle, buffer, bufferLen, index);
                });

                variant = dimensionCount == 1 ? Variant.ofInt64Array(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Int64));
                break;
            }

            case FLOAT32: {
                Float[] value = readBufferedArray(Float.class, arrayLength, index -> {
                    return AgLink.symbolic_GetAccessBufferFloat32(accessHandle, buffer, bufferLen, index);
                });

                variant = dimensionCount == 1 ? Variant.ofFloatArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Float));
                break;
            }

            case FLOAT64: {
                Double[] value = readBufferedArray(Double.class, arrayLength, index -> {
                    return AgLink.symbolic_GetAccessBufferFloat64(accessHandle, buffer, bufferLen, index);
                });

                variant = dimensionCount == 1 ? Variant.ofDoubleArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Double));
                break;
            }

            case STRING8: {
                // The string size is read once from the access handle and used as the maximum
                // length for every element.
                int maxLength = AgLink.symbolic_GetAccessStringSize(rw.getAccessHandle());
                String[] value = readBufferedArray(String.class, arrayLength, index -> {
                    AglString8Result result = AgLink.symbolic_GetAccessBufferString8(accessHandle, buffer, bufferLen, index, maxLength);
                    return new String(result.StringBuffer, 0, result.CharCount, StandardCharsets.UTF_8);
                });

                variant = dimensionCount == 1 ? Variant.ofStringArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.String));
                break;
            }

            case STRING16: {
                int maxLength = AgLink.symbolic_GetAccessStringSize(rw.getAccessHandle());
                String[] value = readBufferedArray(String.class, arrayLength, index -> {
                    AglStringResult result = AgLink.symbolic_GetAccessBufferString16(accessHandle, buffer, bufferLen, index, maxLength);
                    return result.StringBuffer;
                });

                variant = dimensionCount == 1 ? Variant.ofStringArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.String));
                break;
            }

            case SYSTEM_SPECIFIC: {
                switch (accessType) {
                    case S7_S5Time: {
                        UInteger[] value = readBufferedArray(UInteger.class, arrayLength, index -> {
                            return Unsigned.uint(AgLink.symbolic_GetAccessBufferS7_S5TimeMs(accessHandle, buffer, bufferLen, index));
                        });

                        variant = dimensionCount == 1 ? Variant.ofUInt32Array(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.UInt32));
                        break;
                    }

                    case S7_Date_And_Time: {
                        DateTime[] value = readBufferedArray(DateTime.class, arrayLength, index -> {
                            AglSymbolicGetAccessBufferS7DateandTimePartsResult result = AgLink.symbolic_GetAccessBufferS7_Date_and_TimeParts(accessHandle, buffer, bufferLen, index);
                            // A new Calendar is created for each element, so field values from one
                            // element cannot carry over to the next.
                            Calendar c = Calendar.getInstance(TimeZone.getDefault());
                            c.set(Calendar.YEAR, result.Year);
                            c.set(Calendar.MONTH, result.Month - 1);
                            c.set(Calendar.DAY_OF_MONTH, result.Day);
                            c.set(Calendar.HOUR_OF_DAY, result.Hour);
                            c.set(Calendar.MINUTE, result.Minute);
                            c.set(Calendar.SECOND, result.Second);
                            c.set(Calendar.MILLISECOND, result.Millisecond);
                            return new DateTime(c.getTime());
                        });

                        variant = dimensionCount == 1 ? Variant.ofDateTimeArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.DateTime));
                        break;
                    }

                    case S7_DTL: {
                        DateTime[] value = readBufferedArray(DateTime.class, arrayLength, index -> {
                            AglSymbolicGetAccessBufferS7DTLPartsResult aglDTL = AgLink.symbolic_GetAccessBufferS7_DTLParts(accessHandle, buffer, bufferLen, index);
                            // Each DTL element is converted through the system default zone, using
                            // the offset valid at that element's own local time, so elements on
                            // either side of a DST change get different offsets.
                            LocalDateTime localDateTime = LocalDateTime.of(aglDTL.Year, aglDTL.Month, aglDTL.Day, aglDTL.Hour, aglDTL.Minute, aglDTL.Second, (int) aglDTL.Nanoseconds);
                            ZoneOffset zoneOffset = ZoneId.systemDefault().getRules().getOffset(localDateTime);
                            return new DateTime(localDateTime.toInstant(zoneOffset));
                        });

                        variant = dimensionCount == 1 ? Variant.ofDateTimeArray(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.DateTime));
                        break;
                    }

                    case S7_Counter: {
                        UShort[] value = readBufferedArray(UShort.class, arrayLength, index -> {
                            return Unsigned.ushort(AgLink.symbolic_GetAccessBufferS7_Counter(accessHandle, buffer, bufferLen, index));
                        });

                        variant = dimensionCount == 1 ? Variant.ofUInt16Array(value) : Variant.of(new Matrix(value, dimensions, OpcUaDataType.UInt16));
                        break;
                    }

                    default:
                        variant = Variant.NULL_VALUE;
                }
                break;
            }

            default:
                variant = Variant.NULL_VALUE;
        }
        return variant;
    }

    /**
     * Encodes a scalar Variant into element 0 of the write buffer. The Java type of the value must
     * match the PLC type exactly, for example UInteger for UINT32, or 0x80740000 is thrown; no
     * numeric conversion is done, so an Integer aimed at a UINT16 is refused. Range checks on
     * dates, S5Time and counters throw 0x803C0000, and types without a case throw 0x803B0000. The
     * write lambda's catch turns any thrown status into the item's status.
     */
    private static void setValueInBuffer(Variant value, AglSymbolicRW rw, AglValueType valueType, AglSystemType accessType) throws UaException {
        var v = value.getValue();
        switch (valueType) {
            case UINT8: {
                if (accessType == AglSystemType.S7_Bool) {
                    if (v instanceof Boolean b) {
                        // true is stored as 1 and false as 0, matching the read side, which treats
                        // any non-zero byte as true.
                        AgLink.symbolic_SetAccessBufferUInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, b ? (short) 1 : (short) 0);
                    } else throw new UaException(0x80740000L);
                } else {
                    if (v instanceof UByte ub) {
                        AgLink.symbolic_SetAccessBufferUInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, ub.shortValue());
                    } else throw new UaException(0x80740000L);
                }
                break;
            }

            case UINT16: {
                if (v instanceof UShort us) {
                    AgLink.symbolic_SetAccessBufferUInt16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, us.intValue());
                } else throw new UaException(0x80740000L);
                break;
            }

            case UINT32: {
                if (v instanceof UInteger ui) {
                    AgLink.symbolic_SetAccessBufferUInt32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, ui.longValue());
                } else throw new UaException(0x80740000L);
                break;
            }

            case INT8: {
                if (v instanceof Byte b) {
                    AgLink.symbolic_SetAccessBufferInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, b);
                } else throw new UaException(0x80740000L);
                break;
            }

            case CHAR8: {
                if (v instanceof Byte b) {
                    // CHAR8 takes an SByte. The cast to char sign-extends, so -56 becomes char
                    // 0xFFC8 before it is passed on.
                    AgLink.symbolic_SetAccessBufferChar8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, (char) b.byteValue());
                } else throw new UaException(0x80740000L);
                break;
            }

            case INT16: {
                if (v instanceof Short s) {
                    AgLink.symbolic_SetAccessBufferInt16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, s);
                } else throw new UaException(0x80740000L);
                break;
            }

            case CHAR16: {
                if (v instanceof Short s) {
                    AgLink.symbolic_SetAccessBufferChar16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, (char) s.shortValue());
                } else throw new UaException(0x80740000L);
                break;
            }

            case INT32: {
                if (v instanceof Integer i) {
                    AgLink.symbolic_SetAccessBufferInt32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, i);
                } else throw new UaException(0x80740000L);
                break;
            }

            case INT64: {
                if (v instanceof Long l) {
                    AgLink.symbolic_SetAccessBufferInt64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, l);
                } else throw new UaException(0x80740000L);
                break;
            }

            case UINT64: {
                // UINT64 is written from a ULong only for ULInt, LWord and LTOD. LDT takes a
                // DateTime, and any other system type behind UINT64 is refused with 0x80740000.
                if (accessType == AglSystemType.S7_ULInt || accessType == AglSystemType.S7_LWord || accessType == AglSystemType.S7_LTOD) {
                    if (v instanceof ULong ul) {
                        AgLink.symbolic_SetAccessBufferUInt64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, ul.toBigInteger());
                    } else throw new UaException(0x80740000L);
                } else if (accessType == AglSystemType.S7_LDT) {
                    if (v instanceof DateTime dt) {
                        Instant inst = dt.getJavaInstant();

                        // For example, an instant with epoch second 2 and nanosecond 5 encodes as
                        // 2 * 1_000_000_000 + 5 = 2_000_000_005 nanoseconds. Instants before the
                        // epoch or after LDT_MAX are refused before encoding.
                        if (inst.isBefore(LDT_MIN) || inst.isAfter(LDT_MAX)) {
                            throw new UaException(0x803C0000L);
                        }

                        BigInteger nanosSinceEpoch = BIG_BILLION.multiply(BigInteger.valueOf(inst.getEpochSecond()));
                        nanosSinceEpoch = nanosSinceEpoch.add(BigInteger.valueOf(inst.getNano()));
                        AgLink.symbolic_SetAccessBufferUInt64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, nanosSinceEpoch);
                    } else throw new UaException(0x80740000L);
                } else throw new UaException(0x80740000L);
                break;
            }

            case FLOAT32: {
                if (v instanceof Float f) {
                    AgLink.symbolic_SetAccessBufferFloat32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, f);
                } else throw new UaException(0x80740000L);
                break;
            }

            case FLOAT64: {
                if (v instanceof Double d) {
                    AgLink.symbolic_SetAccessBufferFloat64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, d);
                } else throw new UaException(0x80740000L);
                break;
            }

            case STRING8: {
                if (v instanceof String s) {
                    AgLink.symbolic_SetAccessBufferString8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0,
                        s.getBytes(StandardCharsets.UTF_8));
                } else throw new UaException(0x80740000L);
                break;
            }

            case STRING16: {
                if (v instanceof String s) {
                    AgLink.symbolic_SetAccessBufferString16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, s);
                } else throw new UaException(0x80740000L);
                break;
            }

            case SYSTEM_SPECIFIC: {
                switch (accessType) {
                    case S7_S5Time: {
                        if (v instanceof UInteger i) {
                            // Milliseconds above 9990000 are refused with 0x803C0000 before
                            // anything is written to the buffer.
                            if (i.longValue() > 9990000) {
                                throw new UaException(0x803C0000L);
                            }

                            AgLink.symbolic_SetAccessBufferS7_S5TimeMs(
                                rw.getAccessHandle(),
                                rw.getBuffer(),
                                rw.getBufferLen(),
                                0,
                                i.longValue(),
                                true);
                        } else throw new UaException(0x80740000L);
                        break;
                    }

                    case S7_Date_And_Time: {
                        if (v instanceof DateTime dt) {
                            // The instant is converted to the system default zone before the range
                            // check and the field extraction, so the PLC receives local wall-clock
                            // parts. Day of week uses WeekFields.SUNDAY_START, giving 1 for Sunday
                            // through 7 for Saturday. Milliseconds come from MILLI_OF_SECOND, so
                            // sub-millisecond precision is dropped.
                            var localTime = dt.getJavaInstant().atZone(ZoneId.systemDefault());

                            if (localTime.isBefore(DT_MIN) || localTime.isAfter(DT_MAX)) {
                                throw new UaException(0x803C0000L);
                            }

                            AgLink.symbolic_SetAccessBufferS7_Date_and_TimeParts(
                                rw.getAccessHandle(),
                                rw.getBuffer(),
                                rw.getBufferLen(),
                                0,
                                localTime.getYear(),
                                (short) localTime.getMonth().getValue(),
                                (short) localTime.getDayOfMonth(),
                                (short) localTime.get(WeekFields.SUNDAY_START.dayOfWeek()),
                                (short) localTime.getHour(),
                                (short) localTime.getMinute(),
                                (short) localTime.getSecond(),
                                localTime.get(ChronoField.MILLI_OF_SECOND));
                        } else throw new UaException(0x80740000L);
                        break;
                    }

                    case S7_DTL: {
                        if (v instanceof DateTime dt) {
                            // Uses the same local-zone conversion and Sunday-based day of week as
                            // Date_And_Time, but checks against DTL_MIN and DTL_MAX and passes
                            // full nanoseconds from getNano.
                            var localTime = dt.getJavaInstant().atZone(ZoneId.systemDefault());

                            if (localTime.isBefore(DTL_MIN) || localTime.isAfter(DTL_MAX)) {
                                throw new UaException(0x803C0000L);
                            }

                            AgLink.symbolic_SetAccessBufferS7_DTLParts(
                                rw.getAccessHandle(),
                                rw.getBuffer(),
                                rw.getBufferLen(),
                                0,
                                localTime.getYear(),
                                (short) localTime.getMonth().getValue(),
                                (short) localTime.getDayOfMonth(),
                                (short) localTime.get(WeekFields.SUNDAY_START.dayOfWeek()),
                                (short) localTime.getHour(),
                                (short) localTime.getMinute(),
                                (short) localTime.getSecond(),
                                localTime.getNano());
                        } else throw new UaException(0x80740000L);
                        break;
                    }

                    case S7_Counter: {
                        if (v instanceof UShort s) {

                            // shortValue narrows to 16 bits, so values from 0x8000 upward fail the
                            // first test; for example, 40000 gives -25536. Remaining values must
                            // decode through decodeFromBcd16 to at most 999.
                            if (s.shortValue() < 0 || decodeFromBcd16(s.shortValue()) > 999) {
                                throw new UaException(0x803C0000L);
                            }

                            AgLink.symbolic_SetAccessBufferS7_Counter(
                                rw.getAccessHandle(),
                                rw.getBuffer(),
                                rw.getBufferLen(),
                                0,
                                s.intValue());
                        } else throw new UaException(0x80740000L);
                        break;
                    }

                    default:
                        // A system-specific type without a case here cannot be written and reports
                        // 0x803B0000, the same status as a non-writable node.
                        throw new UaException(0x803B0000L);
                }
                break;
            }

            default:
                throw new UaException(0x803B0000L);
        }
    }

    /**
     * Encodes an array Variant into a whole-array write buffer. A Matrix is first unwrapped to its
     * flat element array, so multi-dimensional writes use the same per-type loops. Exactly
     * arrayLength elements are written from index 0. A longer value has its tail ignored; a
     * shorter one throws ArrayIndexOutOfBoundsException, which the write lambda maps to
     * 0x80010000. The element array's Java type must match the PLC type, for example UShort[] for
     * UINT16, or 0x80740000 is thrown.
     */
    private void setArrayInBuffer(Variant value, AglSymbolicRW rw, AglValueType valueType, AglSystemType accessType, long nodeHandle) throws UaException {
        var v = value.getValue();
        int dimensionCount = AgLink.symbolic_GetArrayDimensionCount(nodeHandle);
        int[] dimensions = new int[dimensionCount];
        for (int i = 0; i < dimensionCount; i++) {
            var dimension = AgLink.symbolic_GetArrayDimension(nodeHandle, i);
            dimensions[i] = dimension.Upper - dimension.Lower + 1; // bounds are inclusive
        }

        final long accessHandle = rw.getAccessHandle();
        final ByteBuffer buffer = rw.getBuffer();
        final int bufferLen = rw.getBufferLen();

        // The element count comes from the access handle and bounds every loop below, whatever the
        // length of the supplied array.
        int arrayLength = AgLink.symbolic_GetAccessBufferElementCount(accessHandle);

        if (v instanceof Matrix m) {
            // A Matrix's elements are its flat backing array, so a 2x3 matrix is written as six
            // consecutive elements.
            v = m.getElements();
        }

        switch (valueType) {
            case UINT8: {
                for (int i = 0; i < arrayLength; i++) {
                    if (accessType == AglSystemType.S7_Bool) {
                        if (!(v instanceof Boolean[] b)) {
                            throw new UaException(0x80740000L);
                        }
                        // A null Boolean element is written as 0, because
                        // Boolean.TRUE.equals(null) is false.
                        AgLink.symbolic_SetAccessBufferUInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), i, Boolean.TRUE.equals(b[i]) ? (short) 1 : (short) 0);
                    } else {
                        if (!(v instanceof UByte[] ub)) {
                            throw new UaException(0x80740000L);
                        }
                        // ub[i].shortValue() keeps the 0 to 255 range as a non-negative short. A
                        // null element here throws NullPointerException, which the write lambda
                        // maps to 0x80010000.
                        AgLink.symbolic_SetAccessBufferUInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), i, ub[i].shortValue());
                    }
                }
                break;
            }

            case UINT16: {
                if (v instanceof UShort[] us) {
                    for (int i = 0; i < arrayLength; i++) {
                        // The remaining typed cases follow the same pattern: check the array's
                        // Java type once, then write each element at its own buffer index.
                        AgLink.symbolic_SetAccessBufferUInt16(accessHandle, buffer, bufferLen, i, us[i].intValue());
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case UINT32: {
                if (v instanceof UInteger[] ui) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferUInt32(accessHandle, buffer, bufferLen, i, ui[i].longValue());
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case INT8: {
                if (v instanceof Byte[] b) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferInt8(accessHandle, buffer, bufferLen, i, b[i]);
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case CHAR8: {
                if (v instanceof Byte[] b) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferChar8(accessHandle, buffer, bufferLen, i, (char) b[i].byteValue());
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case INT16: {
                if (v instanceof Short[] s) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferInt16(accessHandle, buffer, bufferLen, i, s[i]);
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case CHAR16: {
                if (v instanceof Short[] s) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferChar16(accessHandle, buffer, bufferLen, i, (char) s[i].shortValue());
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case INT32: {
                if (v instanceof Integer[] ia) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferInt32(accessHandle, buffer, bufferLen, i, ia[i]);
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case INT64: {
                if (v instanceof Long[] l) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferInt64(accessHandle, buffer, bufferLen, i, l[i]);
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case UINT64: {
                // As in the scalar encoder, ULong[] is accepted only for ULInt, LWord and LTOD,
                // and DateTime[] only for LDT.
                if (accessType == AglSystemType.S7_ULInt || accessType == AglSystemType.S7_LWord || accessType == AglSystemType.S7_LTOD) {
                    if (v instanceof ULong[] ul) {
                        for (int i = 0; i < arrayLength; i++) {
                            AgLink.symbolic_SetAccessBufferUInt64(accessHandle, buffer, bufferLen, i, ul[i].toBigInteger());
                        }
                    } else throw new UaException(0x80740000L);
                } else if (accessType == AglSystemType.S7_LDT) {
                    if (v instanceof DateTime[] dt) {
                        for (int i = 0; i < arrayLength; i++) {
                            Instant inst = dt[i].getJavaInstant();

                            // Each element is range-checked just before it is written. An
                            // out-of-range element stops the loop with 0x803C0000 after earlier
                            // elements were already placed in the buffer. The whole item then
                            // fails, and its buffer is never sent.
                            if (inst.isBefore(LDT_MIN) || inst.isAfter(LDT_MAX)) {
                                throw new UaException(0x803C0000L);
                            }

                            BigInteger nanosSinceEpoch = BIG_BILLION.multiply(BigInteger.valueOf(inst.getEpochSecond()));
                            nanosSinceEpoch = nanosSinceEpoch.add(BigInteger.valueOf(inst.getNano()));
                            AgLink.symbolic_SetAccessBufferUInt64(accessHandle, buffer, bufferLen, i, nanosSinceEpoch);
                        }
                    } else throw new UaException(0x80740000L);
                } else throw new UaException(0x80740000L);
                break;
            }

            case FLOAT32: {
                if (v instanceof Float[] f) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferFloat32(accessHandle, buffer, bufferLen, i, f[i]);
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case FLOAT64: {
                if (v instanceof Double[] d) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferFloat64(accessHandle, buffer, bufferLen, i, d[i]);
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case STRING8: {
                if (v instanceof String[] s) {
                    for (int i = 0; i < arrayLength; i++) {
                        // Each string is encoded as UTF-8 bytes, matching the UTF-8 decoding on
                        // the read side.
                        AgLink.symbolic_SetAccessBufferString8(accessHandle, buffer, bufferLen, i, s[i].getBytes(StandardCharsets.UTF_8));
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case STRING16: {
                if (v instanceof String[] s) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferString16(accessHandle, buffer, bufferLen, i, s[i]);
                    }
                } else throw new UaException(0x80740000L);
                break;
            }

            case SYSTEM_SPECIFIC: {
                switch (accessType) {
                    case S7_S5Time: {
                        if (v instanceof UInteger[] ui) {
                            for (int i = 0; i < arrayLength; i++) {
                                // Each element must not exceed 9990000 milliseconds. The first
                                // element that does aborts the whole array write with 0x803C0000.
                                if (ui[i].longValue() > 9990000) {
                                    throw new UaException(0x803C0000L);
                                }

                                AgLink.symbolic_SetAccessBufferS7_S5TimeMs(
                                    rw.getAccessHandle(),
                                    rw.getBuffer(),
                                    rw.getBufferLen(),
                                    i,
                                    ui[i].longValue(),
                                    true);
                            }
                        } else throw new UaException(0x80740000L);
                        break;
                    }

                    case S7_Date_And_Time: {
                        if (v instanceof DateTime[] dt) {
                            for (int i = 0; i < arrayLength; i++) {
                                var localTime = dt[i].getJavaInstant().atZone(ZoneId.systemDefault());

                                // Each element is converted to the system default zone and checked
                                // against DT_MIN and DT_MAX, exactly as in the scalar encoder.
                                if (localTime.isBefore(DT_MIN) || localTime.isAfter(DT_MAX)) {
                                    throw new UaException(0x803C0000L);
                                }

                                AgLink.symbolic_SetAccessBufferS7_Date_and_TimeParts(
                                    rw.getAccessHandle(),
                                    rw.getBuffer(),
                                    rw.getBufferLen(),
                                    i,
                                    localTime.getYear(),
                                    (short) localTime.getMonth().getValue(),
                                    (short) localTime.getDayOfMonth(),
                                    (short) localTime.get(WeekFields.SUNDAY_START.dayOfWeek()),
                                    (short) localTime.getHour(),
                                    (short) localTime.getMinute(),
                                    (short) localTime.getSecond(),
                                    localTime.get(ChronoField.MILLI_OF_SECOND));
                            }
                        } else throw new UaException(0x80740000L);
                        break;
                    }

                    case S7_DTL: {
                        if (v instanceof DateTime[] dt) {
                            for (int i = 0; i < arrayLength; i++) {
                                var localTime = dt[i].getJavaInstant().atZone(ZoneId.systemDefault());

                                // DTL elements are checked against DTL_MIN and DTL_MAX, and each
                                // carries full nanoseconds.
                                if (localTime.isBefore(DTL_MIN) || localTime.isAfter(DTL_MAX)) {
                                    throw new UaException(0x803C0000L);
                                }

                                AgLink.symbolic_SetAccessBufferS7_DTLParts(
                                    rw.getAccessHandle(),
                                    rw.getBuffer(),
                                    rw.getBufferLen(),
                                    i,
                                    localTime.getYear(),
                                    (short) localTime.getMonth().getValue(),
                                    (short) localTime.getDayOfMonth(),
                                    (short) localTime.get(WeekFields.SUNDAY_START.dayOfWeek()),
                                    (short) localTime.getHour(),
                                    (short) localTime.getMinute(),
                                    (short) localTime.getSecond(),
                                    localTime.getNano());
                            }
                        } else throw new UaException(0x80740000L);
                        break;
                    }

                    case S7_Counter: {
                        if (v instanceof UShort[] s) {
                            for (int i = 0; i < arrayLength; i++) {
                                // Each counter element gets the same two tests as the scalar
                                // encoder: a non-negative short form, and a decodeFromBcd16 result
                                // of at most 999.
                                if (s[i].shortValue() < 0 || decodeFromBcd16(s[i].shortValue()) > 999) {
                                    throw new UaException(0x803C0000L);
                                }

                                AgLink.symbolic_SetAccessBufferS7_Counter(
                                    accessHandle,
                                    buffer,
                                    bufferLen,
                                    i,
                                    s[i].intValue());
                            }
                        } else throw new UaException(0x80740000L);
                        break;
                    }

                    default:
                        // A system-specific element type without a case reports 0x803B0000.
                        throw new UaException(0x803B0000L);
                }
                break;
            }

            default:
                // Value types without a case, such as CHAR32 or STRING32, report 0x803B0000 as
                // well.
                throw new UaException(0x803B0000L);
        }
    }
    //endregion
}
