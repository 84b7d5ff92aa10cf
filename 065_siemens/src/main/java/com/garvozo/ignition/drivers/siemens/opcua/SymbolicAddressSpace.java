/*
 * Exposes a PLC's symbol table as an OPC UA address-space fragment that answers browse, attribute
 * reads, value reads, writes and subscriptions. Every symbol lookup runs inside
 * symbolFsm.withSymbols, which throws UaException while no symbols are loaded, and each entry
 * point turns that into per-node bad results. Attributes other than Value are derived at once from
 * AgLink symbol handles, while Value reads and all writes are packaged as ad-hoc requests and
 * offered to the device's request executor. Data items are split by attribute: Value items go to
 * the symbolic subscription model and all others to a generic subscription model. The static
 * helpers convert between AgLink access buffers and Variants, for scalars and arrays, in both
 * directions.
 */
package com.garvozo.ignition.drivers.siemens.opcua;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.SiemensDevice;
import com.garvozo.ignition.drivers.siemens.SiemensLicenseManager;
import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.SymbolFileCache;
import com.garvozo.ignition.drivers.siemens.SymbolFsm;
import com.garvozo.ignition.drivers.siemens.aglink.AglIOExceptionUtil;
import com.garvozo.ignition.drivers.siemens.opcua.subscription.SymbolicSubscriptionModel;
import com.garvozo.ignition.drivers.siemens.requests.AdHocSymbolicReadItem;
import com.garvozo.ignition.drivers.siemens.requests.RequestExecutor;
import com.garvozo.ignition.drivers.siemens.requests.SymbolicAdHocReadRequest;
import com.garvozo.ignition.drivers.siemens.requests.SymbolicBatchConfig;
import com.garvozo.ignition.drivers.siemens.requests.SymbolicReadBatcher;
import com.garvozo.ignition.drivers.siemens.requests.SymbolicSizeEstimator;
import com.garvozo.ignition.drivers.siemens.requests.SymbolicWriteRequest;
import com.garvozo.ignition.drivers.siemens.requests.TimedAdhocRequest;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.ignition.gateway.opcua.util.bytes.BcdKt;

import de.deltalogic.accon.aglink4.AgLink;
import de.deltalogic.accon.aglink4.AglHierarchyType;
import de.deltalogic.accon.aglink4.AglIOException;
import de.deltalogic.accon.aglink4.AglPermissionType;
import de.deltalogic.accon.aglink4.AglSegmentType;
import de.deltalogic.accon.aglink4.AglString8Result;
import de.deltalogic.accon.aglink4.AglStringResult;
import de.deltalogic.accon.aglink4.AglSymbolicGetAccessBufferS7DTLPartsResult;
import de.deltalogic.accon.aglink4.AglSymbolicGetAccessBufferS7DateandTimePartsResult;
import de.deltalogic.accon.aglink4.AglSymbolicGetArrayDimensionResult;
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
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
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
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.Matrix;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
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

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ubyte;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ulong;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ushort;

/**
 * An address space that exposes the symbolic namespace of a PLC.
 */
public class SymbolicAddressSpace implements AddressSpaceFragment, Lifecycle {

    /**
     * Inclusive bounds for writing S7 Date_And_Time values, built in the host's default zone when
     * the class loads. The write helpers convert the incoming time into that same zone before
     * comparing, so a time outside this window gets Bad_OutOfRange and never reaches the buffer.
     */
    public static final ZonedDateTime DT_MAX = ZonedDateTime.of(2089, 12, 31, 23, 59, 59, 999000000, ZoneId.systemDefault());
    public static final ZonedDateTime DT_MIN = ZonedDateTime.of(1990, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault());
    /**
     * Inclusive bounds for writing S7 DTL values, also fixed in the host's default zone at class
     * load. Their instants therefore move with the zone of the machine that runs the server.
     */
    private static final ZonedDateTime DTL_MIN = ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault());
    private static final ZonedDateTime DTL_MAX = ZonedDateTime.of(2262, 4, 11, 23, 47, 16, 854775807, ZoneId.systemDefault());
    /**
     * LDT bounds are Instants and do not depend on any zone. LDT_MAX is the epoch plus
     * Long.MAX_VALUE nanoseconds, so any accepted instant encodes to a nanosecond count between 0
     * and Long.MAX_VALUE. An instant before 1970 would need a negative count, which the unsigned
     * encoding cannot hold, so it is rejected.
     */
    private static final Instant LDT_MIN = Instant.EPOCH;
    private static final Instant LDT_MAX = Instant.ofEpochSecond(0, Long.MAX_VALUE);
    /**
     * Nanoseconds per second, used to split an LDT nanosecond count into seconds and remainder on
     * read, and to rebuild it on write.
     */
    private static final BigInteger BIG_BILLION = BigInteger.valueOf(1_000_000_000L);

    /**
     * Every log line carries the device name in its MDC under "device-name".
     */
    private final LoggerEx logger;

    /**
     * Holds the startup and shutdown steps that the constructor registers. startup() and
     * shutdown() only delegate to it, so the order of registration in the constructor sets the
     * order of the startup steps.
     */
    private final LifecycleManager lifecycleManager = new LifecycleManager();

    /**
     * Serves data items for every attribute except Value. It is built over this fragment, so it
     * samples those attributes through this class.
     */
    private final SubscriptionModel subscriptionModel;
    /**
     * Serves data items for the Value attribute. It shares symbolFsm with this class, so
     * subscriptions and ad-hoc reads resolve against the same loaded symbols.
     */
    private final SymbolicSubscriptionModel symbolicSubscriptionModel;

    /**
     * Built once in the constructor and returned unchanged by getFilter. The startup task that
     * replays existing data items also uses it.
     */
    private final AddressSpaceFilter addressSpaceFilter;

    private final SiemensDevice device;
    private final SiemensS7Client client;
    private final ExecutorService blockingExecutor;

    /**
     * Receives every ad-hoc read batch and write request that this class creates. They are wrapped
     * first so that their timing is reported to the sampling diagnostics bus.
     */
    private final RequestExecutor requestExecutor;

    private final SamplingDiagnosticsBus samplingDiagnosticsBus;
    private final String deviceName;

    /**
     * The batch config and the size estimator are fixed to defaults here. splitAndOffer uses both
     * to decide how value reads are grouped into requests.
     */
    private final SymbolicBatchConfig batchConfig;
    private final SymbolicSizeEstimator sizeEstimator;
    /**
     * Owns the symbol load state. Browse, gather, read and the request objects all reach symbol
     * handles through its withSymbols context, and startup and shutdown drive its load and unload.
     */
    private final SymbolFsm symbolFsm;

    /**
     * Gathers collaborators from the device, then registers lifecycle steps in this order: the
     * generic subscription model, the shutdown of the symbolic subscription model, registration
     * with the device, the symbol load and unload, and finally the replay of existing data items.
     * Nothing talks to the PLC until startup() runs these steps.
     */
    public SymbolicAddressSpace(SiemensDevice device) {
        this.device = device;
        deviceName = this.device.getDeviceContext().getName();
        client = this.device.getClient();
        blockingExecutor = this.device.getBlockingExecutor();
        requestExecutor = this.device.getRequestExecutor();
        samplingDiagnosticsBus = this.device.getSamplingDiagnosticsBus();
        batchConfig = SymbolicBatchConfig.DEFAULT;
        sizeEstimator = SymbolicSizeEstimator.descriptorBased();
        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build(String.format("drivers.SiemensSymbolic.%s", getClass().getSimpleName()));
        // Given this fragment as its address space, so non-Value monitored items are sampled
        // through this class's read method.
        subscriptionModel = new SubscriptionModel(device.getDeviceContext().getServer(), this);
        // A symbolic device must have a symbol file cache. Without one, construction fails at once
        // with a NullPointerException that carries this message, and the FSM is never built.
        SymbolFileCache cache = Objects.requireNonNull(
            this.device.getSymbolFileCache(),
            "SymbolFileCache must be present for symbolic devices"
        );
        // The FSM runs on the shared scheduler and executor, tags its logs with the device name,
        // and reaches the PLC through client actions built from the client and the cache. Its
        // timeout is twice the connectivity timeout; for example, 5 s becomes 10 s.
        symbolFsm = SymbolFsm.create(cfg -> {
            cfg.scheduler = SymbolFsm.Scheduler.fromScheduledExecutor(OpcUa.SHARED_SCHEDULED_EXECUTOR);
            cfg.executor = OpcUa.SHARED_EXECUTOR;
            cfg.mdc = Map.of("device-name", device.getDeviceContext().getName());
            cfg.clientActions = SymbolFsm.SymbolFsmFactory.ClientActions.fromClient(device.getClient(), cache);
            cfg.timeout = device.getSiemensDeviceConfig().connectivity().timeout().multipliedBy(2);
        });
        symbolicSubscriptionModel = new SymbolicSubscriptionModel(this.device, symbolFsm);

        // On shutdown the generic model's data items are captured before the model stops.
        // Afterwards each one's quality is set to a fixed status code, so items that are no longer
        // sampled do not keep their last status.
        lifecycleManager.addLifecycle(new Lifecycle() {
            @Override
            public void startup() {
                subscriptionModel.startup();
            }

            @Override
            public void shutdown() {
                var dataItems = subscriptionModel.getDataItems();
                subscriptionModel.shutdown();

                dataItems.forEach(dataItem -> dataItem.setQuality(new StatusCode(1083179008L)));
            }
        });
        // Only a shutdown step is registered for the symbolic subscription model; that model
        // receives its data items through onDataItemsCreated, not through a startup call.
        lifecycleManager.addShutdownTask(symbolicSubscriptionModel::shutdown);
        // Registers this fragment with the device on startup and removes it on shutdown, tying its
        // visibility to the lifecycle of this instance.
        lifecycleManager.addLifecycle(new Lifecycle() {
            @Override
            public void startup() {
                device.register(SymbolicAddressSpace.this);
            }

            @Override
            public void shutdown() {
                device.unregister(SymbolicAddressSpace.this);
            }
        });
        // Log symbol load state changes reported by the FSM.
        symbolFsm.addListener(new SymbolFsm.Listener() {
            @Override
            public void onSymbolsLoaded(String symbolInfo) {
                logger.infof("Symbols loaded: %s", symbolInfo);
            }

            @Override
            public void onSymbolsLoadFailed(Throwable ex) {
                // Failures from AgLink are logged a first time with extra detail from
                // AglIOExceptionUtil. Every failure, including those, is then logged again in the
                // generic form.
                if (ex instanceof AglIOException agl) {
                    logger.debugx(agl, () -> String.format("Failed to load symbols. %s", AglIOExceptionUtil.exceptionInfo(agl)));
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
        // Symbol loading starts at startup and symbols are unloaded at shutdown. Until loading
        // succeeds, withSymbols throws and each request path returns its own bad result.
        lifecycleManager.addStartupTask(symbolFsm::startLoadingSymbols);
        lifecycleManager.addShutdownTask(symbolFsm::unloadSymbols);

        // The filter must exist before the replay step below runs, because that step filters data
        // items through it.
        addressSpaceFilter = createFilter();
        // Registered last, so it runs after the models have started and the fragment is
        // registered. It passes the server's existing data items for this device through
        // onDataItemsCreated, so items created before startup still reach the right model.
        lifecycleManager.addStartupTask(() -> onDataItemsCreated(getFilteredDataItems()));
    }

    @Override
    public void startup() {
        // Runs the steps that the constructor registered.
        lifecycleManager.startup();
    }

    @Override
    public void shutdown() {
        // Runs the registered shutdown steps, including the symbol unload and the marking of the
        // generic model's data items.
        lifecycleManager.shutdown();
    }

    /**
     * Takes the server-wide data items stored under this device's name and keeps only those whose
     * node id passes this fragment's filter.
     */
    private List<DataItem> getFilteredDataItems() {
        return device.getDeviceContext().getSubscriptionModel().getDataItems(device.getDeviceContext().getName()).stream()
            .filter(dataItem -> addressSpaceFilter.filterOnCreateDataItem(device.getDeviceContext().getServer(), dataItem.getReadValueId()))
            .toList();
    }

    @Override
    public AddressSpaceFilter getFilter() {
        return addressSpaceFilter;
    }

    /**
     * Accepts a node id only if it parses to a device address that is not blank and does not start
     * with "[Diagnostics]". An unparsable id, a blank address or "[Diagnostics]Foo" are all left
     * to other fragments.
     */
    static AddressSpaceFilter createFilter() {
        return SimpleAddressSpaceFilter.create(nodeId -> {
            NodeDeviceAddress nda = XniKt.parseNda(nodeId);
            return nda != null && !nda.getAddress().isBlank() && !nda.getAddress().startsWith("[Diagnostics]");
        });
    }

    /**
     * Force the symbol table to be reloaded.
     */
    public void reloadSymbols() {
        symbolFsm.reloadSymbols();
    }

    @Override
    public List<AddressSpace.ReferenceResult> browse(AddressSpace.BrowseContext context, ViewDescription viewDescription, List<NodeId> nodeIds) {
        try {
            return symbolFsm.<List<AddressSpace.ReferenceResult>>withSymbols(ctx ->
                nodeIds.stream().map(nodeId -> browse(ctx, nodeId)).toList()
            );
        } catch (UaException e) {
            // Without symbol info, all nodes are unknown.
            logger.warn("browse: browse failed due to no available symbol info.", e);
            return nodeIds.stream().<AddressSpace.ReferenceResult>map(nodeId -> new AddressSpace.ReferenceResult.BadNodeIdUnknown()).toList();
        }
    }

    /**
     * Resolves the node's address to a symbol handle and lists its components plus one
     * HasTypeDefinition reference. Any failure, such as an address with no symbol, is logged and
     * reported as BadNodeIdUnknown for that node only.
     */
    private AddressSpace.ReferenceResult browse(SymbolFsm.SymbolContext ctx, NodeId nodeId) {
        var nda = XniKt.parseNda(nodeId);
        if (nda != null) {
            try {
                long handle = ctx.getHandle(nda.getAddress());

                var references = new ArrayList<Reference>();

                // The four type queries run before any expansion, so the variable test below uses
                // the node's own kinds.
                var hierarchyType = AgLink.symbolic_GetHierarchyType(handle);
                var segmentType = AgLink.symbolic_GetSegmentType(handle);
                var systemType = AgLink.symbolic_GetSystemType(handle);
                var valueType = AgLink.symbolic_GetValueType(handle);

                if (hierarchyType == AglHierarchyType.ARRAY) {
                    // Expand arrays before counting their children.
                    AgLink.symbolic_Expand(handle, 0);
                }

                // Some nodes like S7_DTL can't return their children.
                int childCount = 0;
                // The child count stays 0 for DTL nodes and for any node whose count query throws,
                // so those browse as leaves instead of failing.
                if (systemType != AglSystemType.S7_DTL) {
                    try {
                        childCount = AgLink.symbolic_GetChildCount(handle);
                    } catch (AglIOException e) {
                        // Ignore.
                    }
                }

                // Children of the UDT group system type are skipped. Every other child becomes a
                // forward HasComponent reference whose node id is built from the child's escaped
                // path, read with a length limit of 255.
                for (int i = 0; i < childCount; i++) {
                    long childHandle = AgLink.symbolic_GetChild(handle, i);
                    var childSystemType = AgLink.symbolic_GetSystemType(childHandle);
                    if (childSystemType != AglSystemType.S7_UDT_Group) {
                        String childPath = AgLink.symbolic_GetEscapedPath(childHandle, 255).StringBuffer;
                        NodeId childNodeId = device.getDeviceContext().nodeId(childPath);
                        Reference reference = new Reference(nodeId, NodeIds.HasComponent, childNodeId.expanded(), Reference.Direction.FORWARD);
                        references.add(reference);
                    }
                }

                // A node is a variable if it is a field or index item, if it is a DTL, or if it is
                // an array with a defined value type. Everything else, for example a structure or
                // an array with an undefined value type, is typed as an object.
                boolean isVariable = hierarchyType == AglHierarchyType.ITEM && (segmentType == AglSegmentType.FIELD || segmentType == AglSegmentType.INDEX);
                isVariable |= systemType == AglSystemType.S7_DTL;
                isVariable |= hierarchyType == AglHierarchyType.ARRAY && valueType != AglValueType.UNDEFINED;

                // Exactly one HasTypeDefinition is appended after the child references, choosing
                // BaseVariableType or BaseObjectType from the test above.
                if (isVariable) {
                    references.add(new Reference(nodeId, NodeIds.HasTypeDefinition, NodeIds.BaseVariableType.expanded(), Reference.Direction.FORWARD));
                } else {
                    references.add(new Reference(nodeId, NodeIds.HasTypeDefinition, NodeIds.BaseObjectType.expanded(), Reference.Direction.FORWARD));
                }

                return new AddressSpace.ReferenceResult.ReferenceList(references);
            } catch (Exception e) {
                this.logger.warnf("browse: NodeId unknown: %s", nodeId, e);
                return new AddressSpace.ReferenceResult.BadNodeIdUnknown();
            }
        } else {
            this.logger.warnf("browse: NodeId unknown: %s", nodeId);
            return new AddressSpace.ReferenceResult.BadNodeIdUnknown();
        }
    }

    @Override
    public AddressSpace.ReferenceResult.ReferenceList gather(AddressSpace.BrowseContext context, ViewDescription viewDescription, NodeId nodeId) {
        try {
            return symbolFsm.withSymbols(ctx -> gather(ctx.plcNodeName(), nodeId));
        } catch (UaException e) {
            // Without symbol info there are no references to gather.
            logger.debug("gather: failed to gather references due to not having symbol info", e);
            return new AddressSpace.ReferenceResult.ReferenceList(Collections.emptyList());
        }
    }

    private AddressSpace.ReferenceResult.ReferenceList gather(String plcNodeName, NodeId nodeId) {
        // For the device node, two references record the same HasComponent link from both ends:
        // inverse from the PLC node to the device node, and forward from the device node to the
        // PLC node. The PLC node name comes from the loaded symbol context.
        if (nodeId.equals(device.getDeviceContext().getDeviceNodeId())) {
            List<Reference> references = List.of(
                new Reference(device.getDeviceContext().nodeId(plcNodeName), NodeIds.HasComponent, device.getDeviceContext().getDeviceNodeId().expanded(), Reference.Direction.INVERSE),
                new Reference(device.getDeviceContext().getDeviceNodeId(), NodeIds.HasComponent, device.getDeviceContext().nodeId(plcNodeName).expanded(), Reference.Direction.FORWARD)
            );

            return new AddressSpace.ReferenceResult.ReferenceList(references);
        } else {
            return new AddressSpace.ReferenceResult.ReferenceList(Collections.emptyList());
        }
    }

    @Override
    public List<DataValue> read(AddressSpace.ReadContext context, Double maxAge, TimestampsToReturn timestamps, List<ReadValueId> readValueIds) {
        // Resolve and classify all items within one symbol context.
        List<SiemensReadItem> readItems;
        List<AdHocSymbolicReadItem> valueItems;
        try {
            // Classification runs inside one withSymbols call, so every handle in this request is
            // resolved against the same loaded symbol set.
            var classification = symbolFsm.withSymbols(ctx -> classifyReadItems(ctx, readValueIds));
            readItems = classification.allReadItems;
            valueItems = classification.valueItems;
        } catch (UaException e) {
            logger.warn("read: failed to read due to no available symbol info.", e);
            // Without symbols every requested item gets the status code carried by the exception,
            // one per id.
            return readValueIds.stream().map(id -> new DataValue(e.getStatusCode())).toList();
        }

        if (!valueItems.isEmpty()) {
            // Only Value reads are refused after the trial expires. Other attributes have already
            // been filled in during classification and are still returned.
            if (SiemensLicenseManager.getInstance().isTrialExpired()) {
                valueItems.forEach(it -> it.setError(StatusCodes.Bad_LicenseExpired));
            } else {
                splitAndOffer(valueItems);
            }
        }

        // sequence keeps the order of readItems, which is the order of readValueIds. Items already
        // failed or filled in during classification sit in this list next to the pending Value
        // items.
        var resultsFuture = FutureUtils.sequence(readItems.stream().map(SiemensReadItem::getFuture));

        try {
            List<SiemensReadItem.ReadResult> results = resultsFuture.get();

            // One timestamp is taken after all results arrive and is used for both source and
            // server time. applyTimestamps then drops whichever ones the client did not ask for.
            DateTime now = DateTime.now();
            return results.stream().map((r) -> {
                if (r instanceof SiemensReadItem.ReadResult.Success success) {
                    return DataValue.newValue()
                        .setValue(success.value())
                        .setStatus(StatusCode.GOOD)
                        .setSourceTime(now)
                        .setServerTime(now)
                        .applyTimestamps(AttributeId.Value, timestamps)
                        .build();
                } else if (r instanceof SiemensReadItem.ReadResult.Failure failure) {
                    return new DataValue(failure.error());
                } else {
                    // Guards against a new ReadResult subtype; it ends the whole stream rather
                    // than dropping one item.
                    throw new IllegalStateException("unknown result: " + r.getClass());
                }
            }).toList();
        } catch (ExecutionException e) {
            // A failure of the combined future fails the whole request: every requested item gets
            // the same status, taken from the exception when it carries one and Bad_InternalError
            // otherwise.
            this.logger.error("read: error reading values", e);
            var statusCode = UaException.extractStatusCode(e).orElse(new StatusCode(StatusCodes.Bad_InternalError));
            return Collections.nCopies(readValueIds.size(), new DataValue(statusCode));
        } catch (InterruptedException e) {
            this.logger.error("read: error reading values", e);
            // Sets the interrupt flag again so code further up can still see the interruption,
            // then answers every item with a bad status as above.
            Thread.currentThread().interrupt();
            var statusCode = UaException.extractStatusCode(e).orElse(new StatusCode(StatusCodes.Bad_InternalError));
            return Collections.nCopies(readValueIds.size(), new DataValue(statusCode));
        }
    }

    /**
     * Makes one read item per ReadValueId and sorts each into three outcomes: failed now, answered
     * now, or waiting for a Value read. Only the third kind is returned in valueItems;
     * allReadItems keeps all of them in input order.
     */
    private ReadClassification classifyReadItems(SymbolFsm.SymbolContext ctx, List<ReadValueId> readValueIds) {
        var allReadItems = new ArrayList<SiemensReadItem>(readValueIds.size());
        var valueItems = new ArrayList<AdHocSymbolicReadItem>();

        for (var readValueId : readValueIds) {
            var attributeId = AttributeId.from(readValueId.getAttributeId()).orElse(null);

            // The item is added before any check, so a failing id still holds its place and the
            // results stay aligned with readValueIds.
            var item = new AdHocSymbolicReadItem(readValueId, deviceName);
            allReadItems.add(item);

            String address = item.getAddress();
            // An id that does not carry a device address is a bad id for this fragment; it gets
            // Bad_InternalError and skips symbol lookup.
            if (address == null) {
                this.logger.errorf("read: not a NodeDeviceAddress: %s", readValueId.getNodeId());
                item.setError(new StatusCode(StatusCodes.Bad_InternalError));
                continue;
            }
            try {
                // The handle lookup comes before the attribute check. An unknown address with an
                // invalid attribute id therefore reports Bad_NodeIdUnknown, not
                // Bad_AttributeIdInvalid.
                long handle = ctx.getHandle(address);
                var hierarchyType = AgLink.symbolic_GetHierarchyType(handle);
                var segmentType = AgLink.symbolic_GetSegmentType(handle);
                var valueType = AgLink.symbolic_GetValueType(handle);

                if (attributeId != null) {
                    // Same three-way variable test as browse, except that the DTL case also
                    // requires the STRUCTURE hierarchy. GetSystemType is only called when the
                    // hierarchy is STRUCTURE, because || and && stop early.
                    boolean isVariable = (hierarchyType == AglHierarchyType.ITEM && (segmentType == AglSegmentType.FIELD || segmentType == AglSegmentType.INDEX))
                        || (hierarchyType == AglHierarchyType.STRUCTURE && AgLink.symbolic_GetSystemType(handle) == AglSystemType.S7_DTL)
                        || (hierarchyType == AglHierarchyType.ARRAY && valueType != AglValueType.UNDEFINED);

                    if (isVariable) {
                        try {
                            // Value reads are only collected here and are filled in later by the
                            // batched request. This is why deriveVariableAttribute never has to
                            // read a value itself.
                            if (attributeId == AttributeId.Value) {
                                valueItems.add(item);
                            } else {
                                Variant v = deriveVariableAttribute(handle, segmentType, readValueId.getNodeId(), attributeId);
                                item.setValue(v);
                            }
                        } catch (UaException e) {
                            item.setError(e.getStatusCode());
                        }
                    } else {
                        // Object nodes answer from deriveObjectAttribute. It has no Value case, so
                        // reading Value on an object gives Bad_AttributeIdInvalid.
                        try {
                            Variant v = deriveObjectAttribute(handle, segmentType, readValueId.getNodeId(), attributeId);
                            item.setValue(v);
                        } catch (UaException e) {
                            item.setError(e.getStatusCode());
                        }
                    }
                } else {
                    item.setError(new StatusCode(StatusCodes.Bad_AttributeIdInvalid));
                }
            } catch (Exception e) {
                this.logger.debugf("read: NodeId unknown: %s", readValueId.getNodeId(), e);
                item.setError(new StatusCode(StatusCodes.Bad_NodeIdUnknown));
            }
        }

        return new ReadClassification(allReadItems, valueItems);
    }

    /** Resolved and classified read items. */
    private record ReadClassification(List<SiemensReadItem> allReadItems, List<AdHocSymbolicReadItem> valueItems) {}

    /**
     * Splits a flat list of symbolic {@link AdHocSymbolicReadItem read items} into batches and offers
     * one symbolic ad-hoc read request per batch via {@link #requestExecutor}.
     *
     * @param valueItems flat, ordered list of symbolic ad-hoc read items
     */
    void splitAndOffer(List<AdHocSymbolicReadItem> valueItems) {
        List<List<AdHocSymbolicReadItem>> batches = SymbolicReadBatcher.split(valueItems, sizeEstimator, batchConfig);

        logger.tracef("read: offering %d symbolic ad-hoc read request(s) for %d items", batches.size(), valueItems.size());

        for (int i = 0; i < batches.size(); i++) {
            var batch = batches.get(i);
            try {
                var request = new TimedAdhocRequest(
                    new SymbolicAdHocReadRequest(client, blockingExecutor, symbolFsm, batch, deviceName),
                    samplingDiagnosticsBus
                );
                requestExecutor.offer(request);
            } catch (RuntimeException e) {
                // Items in batches that were not offered would never complete: fail them and stop.
                logger.debug("read: ad-hoc read offer/construction failed; failing un-offered items", e);

                // The sublist starts at i, so the batch whose construction or offer failed is
                // failed too, along with all batches after it.
                List<AdHocSymbolicReadItem> unoffered = batches.subList(i, batches.size()).stream()
                    .flatMap(List::stream)
                    .toList();
                // Every un-offered item gets this same fixed status code, so the blocked get() in
                // read returns.
                StatusCode status = new StatusCode(2156724224L);
                unoffered.forEach(it -> it.setError(status));

                return;
            }
        }
    }

    /**
     * Answers the attributes an object node supports from its symbol handle. Any other attribute,
     * Value included, falls out of the switch and raises Bad_AttributeIdInvalid.
     */
    private Variant deriveObjectAttribute(long handle, AglSegmentType segmentType, NodeId nodeId, AttributeId attributeId) throws UaException {
        switch (attributeId) {
            case NodeId -> {
                return new Variant(nodeId);
            }
            case NodeClass -> {
                return new Variant(NodeClass.Object);
            }
            case BrowseName -> {
                // Array elements are named from their path instead of GetName. For example, the
                // path "Data.Arr[3]" gives the name "Arr[3]".
                if (segmentType == AglSegmentType.INDEX) {
                    var browseName = device.getDeviceContext().qualifiedName(getArrayElementName(handle));
                    return new Variant(browseName);
                } else {
                    String name = AgLink.symbolic_GetName(handle);
                    var browseName = device.getDeviceContext().qualifiedName(name);
                    return new Variant(browseName);
                }
            }
            case DisplayName -> {
                if (segmentType == AglSegmentType.INDEX) {
                    return new Variant(LocalizedText.english(getArrayElementName(handle)));
                } else {
                    String name = AgLink.symbolic_GetName(handle);
                    return new Variant(LocalizedText.english(name));
                }
            }
            case Description -> {
                try {
                    // Asks for the comment in language 1033, with up to 255 characters. Any error,
                    // including one thrown by AgLink for a symbol without a comment, yields a null
                    // description instead of failing the attribute.
                    var comment = AgLink.symbolic_GetComment(handle, 1033 /* = English */, 255);
                    return new Variant(LocalizedText.english(comment));
                } catch (Throwable t) {
                    return new Variant(LocalizedText.NULL_VALUE);
                }
            }
            // Both masks are always 0, so no attribute of these nodes is reported as writable.
            case WriteMask, UserWriteMask -> {
                return new Variant(uint(0));
            }
            case EventNotifier -> {
                return new Variant(ubyte(0));
            }
        }
        throw new UaException(StatusCodes.Bad_AttributeIdInvalid);
    }

    /**
     * Same attributes as the object case, plus variable metadata. Value has its own case only so
     * that reaching it is reported as an internal error, because read routes Value through the
     * batched path.
     */
    private Variant deriveVariableAttribute(long handle, AglSegmentType segmentType, NodeId nodeId, AttributeId attributeId) throws UaException {
        switch (attributeId) {
            case NodeId -> {
                return new Variant(nodeId);
            }
            case NodeClass -> {
                return new Variant(NodeClass.Variable);
            }
            case BrowseName -> {
                if (segmentType == AglSegmentType.INDEX) {
                    var browseName = device.getDeviceContext().qualifiedName(getArrayElementName(handle));
                    return new Variant(browseName);
                } else {
                    String name = AgLink.symbolic_GetName(handle);
                    var browseName = device.getDeviceContext().qualifiedName(name);
                    return new Variant(browseName);
                }
            }
            case DisplayName -> {
                if (segmentType == AglSegmentType.INDEX) {
                    return new Variant(LocalizedText.english(getArrayElementName(handle)));
                } else {
                    String name = AgLink.symbolic_GetName(handle);
                    return new Variant(LocalizedText.english(name));
                }
            }
            case Description -> {
                try {
                    var comment = AgLink.symbolic_GetComment(handle, 1033 /* = English */, 255);
                    return new Variant(LocalizedText.english(comment));
                } catch (Throwable t) {
                    return new Variant(LocalizedText.NULL_VALUE);
                }
            }
            case WriteMask, UserWriteMask -> {
                return new Variant(uint(0));
            }
            case DataType -> {
                return new Variant(getDataTypeId(handle));
            }
            // Arrays report their dimension count as the ValueRank, so a two-dimensional array
            // gives 2. Every other node gives -1, which is the OPC UA code for a scalar.
            case ValueRank -> {
                if (AgLink.symbolic_GetSystemType(handle) == AglSystemType.S7_Array) {
                    return new Variant(AgLink.symbolic_GetArrayDimensionCount(handle));
                } else {
                    return new Variant(-1);
                }
            }
            // Each length is Upper - Lower + 1. For example, Array[1..10] gives 10 and Array[0..3,
            // 5..6] gives [4, 2]. Nodes that are not arrays return a null variant.
            case ArrayDimensions -> {
                if (AgLink.symbolic_GetSystemType(handle) == AglSystemType.S7_Array) {
                    int dimensionCount = AgLink.symbolic_GetArrayDimensionCount(handle);
                    var dimensions = new UInteger[dimensionCount];
                    for (int i = 0; i < dimensionCount; i++) {
                        AglSymbolicGetArrayDimensionResult dimension = AgLink.symbolic_GetArrayDimension(handle, i);
                        dimensions[i] = uint(dimension.Upper - dimension.Lower + 1);
                    }
                    return Variant.ofUInt32Array(dimensions);
                } else {
                    return Variant.NULL_VALUE;
                }
            }
            case AccessLevel, UserAccessLevel -> {
                AglPermissionType permissionType = AgLink.symbolic_GetPermissionType(handle);
                // This switch expression has no default, so it must name every AglPermissionType
                // constant to compile. UNDEFINED, DISABLED and NONE all map to no access.
                Variant var = switch (permissionType) {
                    case READ -> new Variant(AccessLevel.toValue(AccessLevel.READ_ONLY));
                    case READ_WRITE -> new Variant(AccessLevel.toValue(AccessLevel.READ_WRITE));
                    case WRITE -> new Variant(AccessLevel.toValue(AccessLevel.WRITE_ONLY));
                    case UNDEFINED, DISABLED, NONE -> new Variant(AccessLevel.toValue(AccessLevel.NONE));
                };
                return var;
            }
            // A fixed 100 ms, whatever the symbol.
            case MinimumSamplingInterval -> {
                return new Variant(100.0);
            }
            case Historizing -> {
                return new Variant(false);
            }
            case Value -> {
                throw new UaException(StatusCodes.Bad_InternalError);
            }
        }
        throw new UaException(StatusCodes.Bad_AttributeIdInvalid);
    }

    /**
     * Returns the text after the last '.' of the path, read with a limit of 255. A path with no
     * '.' gives lastIndexOf -1, so substring(0) returns the whole path.
     */
    private static String getArrayElementName(long handle) {
        String path = AgLink.symbolic_GetPath(handle, 255).StringBuffer;
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public List<StatusCode> write(AddressSpace.WriteContext context, List<WriteValue> writeValues) {
        var writeItems = writeValues.stream().map(SiemensWriteItem::from).toList();

        logger.tracef("write: offering symbolic ad-hoc write for %d items", writeItems.size());

        var request = new TimedAdhocRequest(
            new SymbolicWriteRequest(client, blockingExecutor, symbolFsm, writeItems, deviceName),
            samplingDiagnosticsBus
        );
        requestExecutor.offer(request);

        return SiemensWriteItem.getStatusCodes(writeItems, logger);
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        // partitioningBy always creates both the true and false keys, so each model receives a
        // list, empty if need be, never null. Value items go to the symbolic model and all others
        // to the generic one.
        var partitioned = dataItems.stream().collect(Collectors.partitioningBy(this::isValueAttribute));
        symbolicSubscriptionModel.onDataItemsCreated(partitioned.get(true));
        subscriptionModel.onDataItemsCreated(partitioned.get(false));
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        // Split the same way as on create, so an item modified here reaches the same model that
        // received it when it was created.
        var partitioned = dataItems.stream().collect(Collectors.partitioningBy(this::isValueAttribute));
        symbolicSubscriptionModel.onDataItemsModified(partitioned.get(true));
        subscriptionModel.onDataItemsModified(partitioned.get(false));
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        // Split the same way as on create, so each model only deletes items it already holds.
        var partitioned = dataItems.stream().collect(Collectors.partitioningBy(this::isValueAttribute));
        symbolicSubscriptionModel.onDataItemsDeleted(partitioned.get(true));
        subscriptionModel.onDataItemsDeleted(partitioned.get(false));
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        // Monitored items are split on their ReadValueId, using the same Value test as data items.
        var partitioned = monitoredItems.stream().collect(Collectors.partitioningBy((mi) -> isValueAttribute(mi.getReadValueId())));
        symbolicSubscriptionModel.onMonitoringModeChanged(partitioned.get(true));
        subscriptionModel.onMonitoringModeChanged(partitioned.get(false));
    }

    private boolean isValueAttribute(DataItem dataItem) {
        return isValueAttribute(dataItem.getReadValueId());
    }

    /**
     * An attribute id that AttributeId.from does not recognise becomes null, which is not Value,
     * so such items go to the generic model.
     */
    private boolean isValueAttribute(ReadValueId rvid) {
        return AttributeId.from(rvid.getAttributeId()).orElse(null) == AttributeId.Value;
    }

    /**
     * Picks the OPC UA data type mainly from the AgLink value type. Where that is ambiguous, it
     * looks at the system type, or opens a temporary access handle to learn the element system
     * type, for example to tell Bool from Byte.
     */
    private static NodeId getDataTypeId(long handle) {
        NodeId id;

        AglSystemType systemType = AgLink.symbolic_GetSystemType(handle);
        AglValueType valueType = AgLink.symbolic_GetValueType(handle);
        switch (valueType) {
            case UINT8 -> {
                // 0 means no access handle was created yet. The finally block frees the handle
                // only if one was created, including on the early return for Bool.
                long accessHandle = 0;
                try {
                    accessHandle = AgLink.symbolic_CreateAccess(handle);
                    systemType = AgLink.symbolic_GetAccessElementSystemType(accessHandle);
                    // Returns from inside try, so the finally block still frees the access handle.
                    if (systemType == AglSystemType.S7_Bool) {
                        return NodeIds.Boolean;
                    } else {
                        id = NodeIds.Byte;
                    }
                } finally {
                    if (accessHandle != 0) {
                        AgLink.symbolic_FreeHandle(accessHandle);
                    }
                }
            }
            case INT8 -> id = NodeIds.SByte;
            case INT16 -> id = NodeIds.Int16;
            case INT32 -> id = NodeIds.Int32;
            case INT64 -> id = NodeIds.Int64;
            case UINT16 -> id = NodeIds.UInt16;
            case UINT32 -> id = NodeIds.UInt32;
            // This branch checks the node's own system type without opening an access handle:
            // S7_LDT becomes DateTime, and any other UINT64 stays UInt64.
            case UINT64 -> {
                if (systemType == AglSystemType.S7_LDT) {
                    id = NodeIds.DateTime;
                } else {
                    id = NodeIds.UInt64;
                }
            }
            case FLOAT32 -> id = NodeIds.Float;
            case FLOAT64 -> id = NodeIds.Double;
            // Characters map to signed integers of the same width: CHAR8 to SByte, CHAR16 to
            // Int16, CHAR32 to Int32. This matches the narrowing casts in the buffer helpers.
            case CHAR8 -> id = NodeIds.SByte;
            case CHAR16 -> id = NodeIds.Int16;
            case CHAR32 -> id = NodeIds.Int32;
            case STRING8 -> id = NodeIds.String;
            case STRING16 -> id = NodeIds.String;
            case STRING32 -> id = NodeIds.String;
            case SYSTEM_SPECIFIC -> {
                // A node that is itself a counter is answered without an access handle. Otherwise
                // the element system type decides: S5Time to UInt32, Date_And_Time or DTL to
                // DateTime, counter to UInt16, and anything else to BaseDataType.
                if (systemType == AglSystemType.S7_Counter) {
                    id = NodeIds.UInt16;
                } else {
                    long accessHandle = 0;
                    try {
                        accessHandle = AgLink.symbolic_CreateAccess(handle);
                        systemType = AgLink.symbolic_GetAccessElementSystemType(accessHandle);
                        if (systemType == AglSystemType.S7_S5Time) {
                            id = NodeIds.UInt32;
                        } else if (systemType == AglSystemType.S7_Date_And_Time || systemType == AglSystemType.S7_DTL) {
                            id = NodeIds.DateTime;
                        } else if (systemType == AglSystemType.S7_Counter) {
                            return NodeIds.UInt16;
                        } else {
                            return NodeIds.BaseDataType;
                        }
                    } finally {
                        if (accessHandle != 0) {
                            AgLink.symbolic_FreeHandle(accessHandle);
                        }
                    }
                }
            }
            // Value types not listed, and those that cannot be resolved, are reported as
            // BaseDataType.
            default -> id = NodeIds.BaseDataType;
        }

        return id;
    }


    /**
     * Reads element 0 of the access buffer and wraps it in the Variant type that matches
     * getDataTypeId for the same value and access types. Value types or access types it does not
     * handle give a null variant rather than an error.
     */
    public static Variant getValueFromBuffer(AglSymbolicRW rw, AglSystemType accessType, AglValueType valueType) {
        Variant variant = switch (valueType) {
            case UINT8 -> {
                short value = AgLink.symbolic_GetAccessBufferUInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                // An S7 Bool is read as UINT8 and becomes true for any non-zero byte. Every other
                // UINT8 stays an unsigned byte.
                yield accessType == AglSystemType.S7_Bool ? new Variant(value != 0) : new Variant(ubyte(value));
            }
            case INT8 -> {
                byte value = AgLink.symbolic_GetAccessBufferInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                yield new Variant(value);
            }
            case INT16 -> {
                short value = AgLink.symbolic_GetAccessBufferInt16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                yield new Variant(value);
            }
            case INT32 -> {
                int value = AgLink.symbolic_GetAccessBufferInt32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                yield new Variant(value);
            }
            case INT64 -> {
                long value = AgLink.symbolic_GetAccessBufferInt64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                yield new Variant(value);
            }
            case UINT16 -> {
                int value = AgLink.symbolic_GetAccessBufferUInt16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                yield new Variant(ushort(value));
            }
            case UINT32 -> {
                long value = AgLink.symbolic_GetAccessBufferUInt32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                yield new Variant(uint(value));
            }
            case UINT64 -> {
                BigInteger value = AgLink.symbolic_GetAccessBufferUInt64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                if (accessType == AglSystemType.S7_LDT) {
                    // LDT is nanoseconds since the epoch. For example, 1_000_000_000_500 splits
                    // into 1000 seconds and 500 nanoseconds.
                    BigInteger nanos = value.mod(BIG_BILLION);
                    BigInteger seconds = value.divide(BIG_BILLION);
                    yield Variant.ofDateTime(new DateTime(Instant.ofEpochSecond(seconds.longValue(), nanos.longValue())));
                } else {
                    yield new Variant(Unsigned.ulong(value));
                }
            }
            case FLOAT32 -> {
                float value = AgLink.symbolic_GetAccessBufferFloat32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                yield new Variant(value);
            }
            case FLOAT64 -> {
                double value = AgLink.symbolic_GetAccessBufferFloat64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                yield new Variant(value);
            }
            case CHAR16 -> {
                char c = AgLink.symbolic_GetAccessBufferChar16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                // Narrowing to short keeps the 16 bits, so a char of 0xFFFF reads as -1.
                yield new Variant((short) c);
            }
            case CHAR8 -> {
                char c = AgLink.symbolic_GetAccessBufferChar8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                // Narrowing to byte keeps the low 8 bits, so a char of 0xE9 reads as -23.
                yield new Variant((byte) c);
            }
            case STRING8 -> {
                // The declared string size of the access sets the limit for the decode.
                int maxLength = AgLink.symbolic_GetAccessStringSize(rw.getAccessHandle());
                AglString8Result result = AgLink.symbolic_GetAccessBufferString8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, maxLength);
                // Decoded as UTF-8, matching how it is written and the array path.
                String s = new String(result.StringBuffer, 0, result.CharCount, StandardCharsets.UTF_8);
                yield new Variant(s);
            }
            case STRING16 -> {
                int maxLength = AgLink.symbolic_GetAccessStringSize(rw.getAccessHandle());
                AglStringResult result = AgLink.symbolic_GetAccessBufferString16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, maxLength);
                yield new Variant(result.StringBuffer);
            }
            case SYSTEM_SPECIFIC -> {
                yield switch (accessType) {
                    case S7_S5Time -> {
                        long value = AgLink.symbolic_GetAccessBufferS7_S5TimeMs(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                        yield new Variant(uint(value));
                    }
                    case S7_Counter -> {
                        // The remainder is interpreted as BCD-code in the range of 0-999.
                        UShort value = ushort(AgLink.symbolic_GetAccessBufferS7_Counter(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0));
                        yield Variant.ofUInt16(value);
                    }
                    case S7_Date_And_Time -> {
                        AglSymbolicGetAccessBufferS7DateandTimePartsResult result = AgLink.symbolic_GetAccessBufferS7_Date_and_TimeParts(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                        // The Calendar starts at the current time and every field from year to
                        // millisecond is then set, so nothing from the current time remains. The
                        // fields are taken as local time in the host's default zone.
                        Calendar c = Calendar.getInstance(TimeZone.getDefault());
                        c.set(Calendar.YEAR, result.Year);
                        // Calendar months start at 0, so a PLC month of 3 becomes 2, which is
                        // March.
                        c.set(Calendar.MONTH, result.Month - 1);
                        c.set(Calendar.DATE, result.Day);
                        c.set(Calendar.HOUR_OF_DAY, result.Hour);
                        c.set(Calendar.MINUTE, result.Minute);
                        c.set(Calendar.SECOND, result.Second);
                        c.set(Calendar.MILLISECOND, result.Millisecond);

                        DateTime dateTime = new DateTime(c.getTime());
                        yield new Variant(dateTime);
                    }
                    case S7_DTL -> {
                        AglSymbolicGetAccessBufferS7DTLPartsResult aglDTL = AgLink.symbolic_GetAccessBufferS7_DTLParts(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0);
                        LocalDateTime localDateTime = LocalDateTime.of(aglDTL.Year, aglDTL.Month, aglDTL.Day, aglDTL.Hour, aglDTL.Minute, aglDTL.Second, aglDTL.Nanoseconds);
                        // The offset is the host zone's offset at that local time. For a local
                        // time in a gap or overlap, ZoneRules.getOffset returns the offset from
                        // before the transition.
                        ZoneOffset zoneOffset = ZoneId.systemDefault().getRules().getOffset(localDateTime);
                        yield Variant.ofDateTime(new DateTime(localDateTime.toInstant(zoneOffset)));
                    }
                    default -> {
                        yield Variant.NULL_VALUE;
                    }
                };
            }
            // Value types not handled here, such as CHAR32 and STRING32, read as a null variant.
            default -> Variant.NULL_VALUE;
        };

        return variant;
    }

    /**
     * Makes an array whose runtime class is exactly clazz[] (for example a real Boolean[]) and
     * fills slot i with bufferReader(i) for i from 0 to arrayLength - 1. The typed Variant
     * factories and the instanceof checks in setArrayInBuffer depend on that exact runtime class.
     */
    private static <T> T[] readBufferedArray(Class<T> clazz, int arrayLength, Function<Integer, T> bufferReader) {
        @SuppressWarnings("unchecked")
        T[] values = (T[]) Array.newInstance(clazz, arrayLength);
        for (int i = 0; i < arrayLength; i++) {
            values[i] = bufferReader.apply(i);
        }
        return values;
    }

    /**
     * Reads every element of an array access buffer with the same per-type conversions as
     * getValueFromBuffer. A one-dimensional array becomes a flat array variant; more dimensions
     * become a Matrix built from the flat elements and the lengths from the node's dimension
     * bounds.
     */
    public static Variant getArrayFromBuffer(AglSymbolicRW rw, long nodeHandle, AglSystemType accessType, AglValueType valueType) {
        int dimensionCount = AgLink.symbolic_GetArrayDimensionCount(nodeHandle);
        int[] dimensions = new int[dimensionCount];
        for (int i = 0; i < dimensionCount; i++) {
            AglSymbolicGetArrayDimensionResult dimension = AgLink.symbolic_GetArrayDimension(nodeHandle, i);
            // Each length is Upper - Lower + 1. For example, Array[0..1, 0..2] gives dimensions
            // [2, 3] for a Matrix of six elements.
            dimensions[i] = dimension.Upper - dimension.Lower + 1;
        }

        long accessHandle = rw.getAccessHandle();
        ByteBuffer buffer = rw.getBuffer();
        int bufferLen = rw.getBufferLen();

        // The element count comes from the access handle, not from the dimensions, and decides how
        // many elements are read.
        int arrayLength = AgLink.symbolic_GetAccessBufferElementCount(accessHandle);

        Variant variant = switch (valueType) {
            case UINT8 -> {
                // Bool arrays are stored as UINT8 elements and read as true wherever the byte is
                // non-zero.
                if (accessType == AglSystemType.S7_Bool) {
                    Boolean[] value = readBufferedArray(Boolean.class, arrayLength, index ->
                        AgLink.symbolic_GetAccessBufferUInt8(accessHandle, buffer, bufferLen, index) != 0
                    );
                    // The same rule holds in every branch: exactly one dimension gives a flat
                    // array, and more than one gives a Matrix.
                    yield dimensionCount == 1
                        ? Variant.ofBooleanArray(value)
                        : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Boolean));
                } else {
                    UByte[] value = readBufferedArray(UByte.class, arrayLength, index ->
                        ubyte(AgLink.symbolic_GetAccessBufferUInt8(accessHandle, buffer, bufferLen, index))
                    );
                    yield dimensionCount == 1
                        ? Variant.ofByteArray(value)
                        : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Byte));
                }
            }
            case UINT16 -> {
                UShort[] value = readBufferedArray(UShort.class, arrayLength, index ->
                    ushort(AgLink.symbolic_GetAccessBufferUInt16(accessHandle, buffer, bufferLen, index))
                );
                yield dimensionCount == 1
                    ? Variant.ofUInt16Array(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.UInt16));
            }
            case UINT32 -> {
                UInteger[] value = readBufferedArray(UInteger.class, arrayLength, index ->
                    uint(AgLink.symbolic_GetAccessBufferUInt32(accessHandle, buffer, bufferLen, index))
                );
                yield dimensionCount == 1
                    ? Variant.ofUInt32Array(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.UInt32));
            }
            case UINT64 -> {
                if (accessType == AglSystemType.S7_LDT) {
                    DateTime[] value = readBufferedArray(DateTime.class, arrayLength, index -> {
                        BigInteger b = AgLink.symbolic_GetAccessBufferUInt64(accessHandle, buffer, bufferLen, index);
                        BigInteger nanos = b.mod(BIG_BILLION);
                        BigInteger seconds = b.divide(BIG_BILLION);
                        return new DateTime(Instant.ofEpochSecond(seconds.longValue(), nanos.longValue()));
                    });
                    yield dimensionCount == 1
                        ? Variant.ofDateTimeArray(value)
                        : Variant.of(new Matrix(value, dimensions, OpcUaDataType.DateTime));
                } else {
                    ULong[] value = readBufferedArray(ULong.class, arrayLength, index ->
                        ulong(AgLink.symbolic_GetAccessBufferUInt64(accessHandle, buffer, bufferLen, index))
                    );
                    yield dimensionCount == 1
                        ? Variant.ofUInt64Array(value)
                        : Variant.of(new Matrix(value, dimensions, OpcUaDataType.UInt64));
                }
            }
            case INT8 -> {
                Byte[] value = readBufferedArray(Byte.class, arrayLength, index ->
                    AgLink.symbolic_GetAccessBufferInt8(accessHandle, buffer, bufferLen, index)
                );
                yield dimensionCount == 1
                    ? Variant.ofSByteArray(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.SByte));
            }
            case CHAR8 -> {
                Byte[] value = readBufferedArray(Byte.class, arrayLength, index -> {
                    char c = AgLink.symbolic_GetAccessBufferChar8(accessHandle, buffer, bufferLen, index);
                    return (byte) c;
                });
                yield dimensionCount == 1
                    ? Variant.ofSByteArray(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.SByte));
            }
            case INT16 -> {
                Short[] value = readBufferedArray(Short.class, arrayLength, index ->
                    AgLink.symbolic_GetAccessBufferInt16(accessHandle, buffer, bufferLen, index)
                );
                yield dimensionCount == 1
                    ? Variant.ofInt16Array(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Int16));
            }
            case CHAR16 -> {
                Short[] value = readBufferedArray(Short.class, arrayLength, index ->
                    (short) AgLink.symbolic_GetAccessBufferChar16(accessHandle, buffer, bufferLen, index)
                );
                yield dimensionCount == 1
                    ? Variant.ofInt16Array(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Int16));
            }
            case INT32 -> {
                Integer[] value = readBufferedArray(Integer.class, arrayLength, index ->
                    AgLink.symbolic_GetAccessBufferInt32(accessHandle, buffer, bufferLen, index)
                );
                yield dimensionCount == 1
                    ? Variant.ofInt32Array(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Int32));
            }
            case INT64 -> {
                Long[] value = readBufferedArray(Long.class, arrayLength, index ->
                    AgLink.symbolic_GetAccessBufferInt64(accessHandle, buffer, bufferLen, index)
                );
                yield dimensionCount == 1
                    ? Variant.ofInt64Array(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Int64));
            }
            case FLOAT32 -> {
                Float[] value = readBufferedArray(Float.class, arrayLength, index ->
                    AgLink.symbolic_GetAccessBufferFloat32(accessHandle, buffer, bufferLen, index)
                );
                yield dimensionCount == 1
                    ? Variant.ofFloatArray(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Float));
            }
            case FLOAT64 -> {
                Double[] value = readBufferedArray(Double.class, arrayLength, index ->
                    AgLink.symbolic_GetAccessBufferFloat64(accessHandle, buffer, bufferLen, index)
                );
                yield dimensionCount == 1
                    ? Variant.ofDoubleArray(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.Double));
            }
            case STRING8 -> {
                // The string size limit is read once and used for every element.
                int maxLength = AgLink.symbolic_GetAccessStringSize(rw.getAccessHandle());
                String[] value = readBufferedArray(String.class, arrayLength, index -> {
                    AglString8Result result = AgLink.symbolic_GetAccessBufferString8(accessHandle, buffer, bufferLen, index, maxLength);
                    return new String(result.StringBuffer, 0, result.CharCount, StandardCharsets.UTF_8);
                });
                yield dimensionCount == 1
                    ? Variant.ofStringArray(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.String));
            }
            case STRING16 -> {
                int maxLength = AgLink.symbolic_GetAccessStringSize(rw.getAccessHandle());
                String[] value = readBufferedArray(String.class, arrayLength, index -> {
                    AglStringResult result = AgLink.symbolic_GetAccessBufferString16(accessHandle, buffer, bufferLen, index, maxLength);
                    return result.StringBuffer;
                });
                yield dimensionCount == 1
                    ? Variant.ofStringArray(value)
                    : Variant.of(new Matrix(value, dimensions, OpcUaDataType.String));
            }
            // Only S5Time, Date_And_Time, DTL and counter arrays are decoded. Any other
            // system-specific element type reads as a null variant.
            case SYSTEM_SPECIFIC -> {
                yield switch (accessType) {
                    case S7_S5Time -> {
                        UInteger[] value = readBufferedArray(UInteger.class, arrayLength, index ->
                            uint(AgLink.symbolic_GetAccessBufferS7_S5TimeMs(accessHandle, buffer, bufferLen, index))
                        );
                        yield dimensionCount == 1
                            ? Variant.ofUInt32Array(value)
                            : Variant.of(new Matrix(value, dimensions, OpcUaDataType.UInt32));
                    }
                    case S7_Date_And_Time -> {
                        DateTime[] value = readBufferedArray(DateTime.class, arrayLength, index -> {
                            AglSymbolicGetAccessBufferS7DateandTimePartsResult result = AgLink.symbolic_GetAccessBufferS7_Date_and_TimeParts(accessHandle, buffer, bufferLen, index);
                            Calendar c = Calendar.getInstance(TimeZone.getDefault());
                            c.set(Calendar.YEAR, result.Year);
                            c.set(Calendar.MONTH, result.Month - 1);
                            c.set(Calendar.DATE, result.Day);
                            c.set(Calendar.HOUR_OF_DAY, result.Hour);
                            c.set(Calendar.MINUTE, result.Minute);
                            c.set(Calendar.SECOND, result.Second);
                            c.set(Calendar.MILLISECOND, result.Millisecond);
                            return new DateTime(c.getTime());
                        });
                        yield dimensionCount == 1
                            ? Variant.ofDateTimeArray(value)
                            : Variant.of(new Matrix(value, dimensions, OpcUaDataType.DateTime));
                    }
                    case S7_DTL -> {
                        DateTime[] value = readBufferedArray(DateTime.class, arrayLength, index -> {
                            AglSymbolicGetAccessBufferS7DTLPartsResult aglDTL = AgLink.symbolic_GetAccessBufferS7_DTLParts(accessHandle, buffer, bufferLen, index);
                            LocalDateTime localDateTime = LocalDateTime.of(aglDTL.Year, aglDTL.Month, aglDTL.Day, aglDTL.Hour, aglDTL.Minute, aglDTL.Second, aglDTL.Nanoseconds);
                            ZoneOffset zoneOffset = ZoneId.systemDefault().getRules().getOffset(localDateTime);
                            return new DateTime(localDateTime.toInstant(zoneOffset));
                        });
                        yield dimensionCount == 1
                            ? Variant.ofDateTimeArray(value)
                            : Variant.of(new Matrix(value, dimensions, OpcUaDataType.DateTime));
                    }
                    case S7_Counter -> {
                        UShort[] value = readBufferedArray(UShort.class, arrayLength, index ->
                            ushort(AgLink.symbolic_GetAccessBufferS7_Counter(accessHandle, buffer, bufferLen, index))
                        );
                        yield dimensionCount == 1
                            ? Variant.ofUInt16Array(value)
                            : Variant.of(new Matrix(value, dimensions, OpcUaDataType.UInt16));
                    }
                    default -> {
                        yield Variant.NULL_VALUE;
                    }
                };
            }
            default -> Variant.NULL_VALUE;
        };

        return variant;
    }

    /**
     * Writes a scalar into element 0 of the access buffer. The Java type must match the target
     * exactly, with no conversion: for example, an Integer sent to an INT16 target gets
     * Bad_TypeMismatch. Time and counter values are range-checked before anything is written.
     */
    public static void setValueInBuffer(Variant value, AglSymbolicRW rw, AglValueType valueType, AglSystemType accessType) throws UaException {
        Object v = value.getValue();
        switch (valueType) {
            case UINT8 -> {
                // Bool targets take only a Boolean, written as 1 or 0. Other UINT8 targets take
                // only a UByte.
                if (accessType == AglSystemType.S7_Bool) {
                    if (v instanceof Boolean b) {
                        AgLink.symbolic_SetAccessBufferUInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, b ? (short) 1 : (short) 0);
                    } else {
                        throw new UaException(StatusCodes.Bad_TypeMismatch);
                    }
                } else {
                    if (v instanceof UByte ub) {
                        AgLink.symbolic_SetAccessBufferUInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, ub.shortValue());
                    } else {
                        throw new UaException(StatusCodes.Bad_TypeMismatch);
                    }
                }
            }
            case UINT16 -> {
                if (v instanceof UShort us) {
                    AgLink.symbolic_SetAccessBufferUInt16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, us.intValue());
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case UINT32 -> {
                if (v instanceof UInteger ui) {
                    AgLink.symbolic_SetAccessBufferUInt32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, ui.longValue());
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case UINT64 -> {
                // UINT64 accepts a ULong only for ULInt, LWord and LTOD targets, and a DateTime
                // only for LDT. Any other pairing, including a ULong for an LDT, gets
                // Bad_TypeMismatch.
                if ((accessType == AglSystemType.S7_ULInt ||
                    accessType == AglSystemType.S7_LWord ||
                    accessType == AglSystemType.S7_LTOD) &&
                    v instanceof ULong ul) {
                    AgLink.symbolic_SetAccessBufferUInt64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, ul.toBigInteger());
                } else if (accessType == AglSystemType.S7_LDT && v instanceof DateTime dt) {
                    // LDT holds nanoseconds since 1970-01-01T00:00:00Z.
                    Instant inst = dt.getJavaInstant();
                    // Instants outside LDT_MIN to LDT_MAX cannot be encoded as an unsigned
                    // nanosecond count that fits 64 bits, so they are refused before the buffer is
                    // touched.
                    if (inst.isBefore(LDT_MIN) || inst.isAfter(LDT_MAX)) {
                        throw new UaException(StatusCodes.Bad_OutOfRange);
                    }

                    // Encode the seconds as nanoseconds (multiply by 1B) and add nanos, unsigned.
                    BigInteger nanosSinceEpoch = BIG_BILLION.multiply(BigInteger.valueOf(inst.getEpochSecond()));
                    // For example, an instant 1 second and 5 nanoseconds after the epoch encodes
                    // as 1_000_000_005.
                    nanosSinceEpoch = nanosSinceEpoch.add(BigInteger.valueOf(inst.getNano()));

                    AgLink.symbolic_SetAccessBufferUInt64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, nanosSinceEpoch);
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case INT8 -> {
                if (v instanceof Byte b) {
                    AgLink.symbolic_SetAccessBufferInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, b);
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case CHAR8 -> {
                if (v instanceof Byte b) {
                    AgLink.symbolic_SetAccessBufferChar8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, (char) b.byteValue());
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case INT16 -> {
                if (v instanceof Short s) {
                    AgLink.symbolic_SetAccessBufferInt16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, s);
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case CHAR16 -> {
                if (v instanceof Short s) {
                    AgLink.symbolic_SetAccessBufferChar16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, (char) s.shortValue());
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case INT32 -> {
                if (v instanceof Integer i) {
                    AgLink.symbolic_SetAccessBufferInt32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, i);
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case INT64 -> {
                if (v instanceof Long l) {
                    AgLink.symbolic_SetAccessBufferInt64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, l);
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case FLOAT32 -> {
                if (v instanceof Float f) {
                    AgLink.symbolic_SetAccessBufferFloat32(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, f);
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case FLOAT64 -> {
                if (v instanceof Double d) {
                    AgLink.symbolic_SetAccessBufferFloat64(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, d);
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case STRING8 -> {
                if (v instanceof String s) {
                    AgLink.symbolic_SetAccessBufferString8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, s.getBytes(StandardCharsets.UTF_8));
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case STRING16 -> {
                if (v instanceof String s) {
                    AgLink.symbolic_SetAccessBufferString16(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, s);
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case SYSTEM_SPECIFIC -> {
                switch (accessType) {
                    case S7_S5Time -> {
                        if (v instanceof UInteger i) {
                            // S5Time values above 9,990,000 are refused; 9,990,000 itself is still
                            // written.
                            if (i.longValue() > 9_990_000) {
                                throw new UaException(StatusCodes.Bad_OutOfRange);
                            }
                            AgLink.symbolic_SetAccessBufferS7_S5TimeMs(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, i.longValue(), true);
                        } else {
                            throw new UaException(StatusCodes.Bad_TypeMismatch);
                        }
                    }
                    case S7_Counter -> {
                        // The value is interpreted as BCD-code in the range of 0-999.
                        if (v instanceof UShort s) {
                            // A negative shortValue means the UShort is above 32767. Values like
                            // that, and any whose BCD decode exceeds 999, are refused before
                            // writing.
                            if (s.shortValue() < 0 || BcdKt.decodeFromBcd16(s.shortValue()) > 999) {
                                throw new UaException(StatusCodes.Bad_OutOfRange);
                            }
                            AgLink.symbolic_SetAccessBufferS7_Counter(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0, s.intValue());
                        } else {
                            throw new UaException(StatusCodes.Bad_TypeMismatch);
                        }
                    }
                    case S7_Date_And_Time -> {
                        if (v instanceof DateTime dt) {
                            // The DateTime is converted to the host's default zone and then
                            // checked against DT_MIN and DT_MAX, which are in the same zone.
                            ZonedDateTime localTime = dt.getJavaInstant().atZone(ZoneId.systemDefault());
                            if (localTime.isBefore(DT_MIN) || localTime.isAfter(DT_MAX)) {
                                throw new UaException(StatusCodes.Bad_OutOfRange);
                            }
                            // The day of week uses Sunday-start week fields, so Sunday is 1 and
                            // Saturday is 7. Only milliseconds are written, so anything finer in
                            // the time is dropped.
                            AgLink.symbolic_SetAccessBufferS7_Date_and_TimeParts(
                                rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0,
                                localTime.getYear(), (short) localTime.getMonth().getValue(), (short) localTime.getDayOfMonth(), (short) localTime.get(WeekFields.SUNDAY_START.dayOfWeek()),
                                (short) localTime.getHour(), (short) localTime.getMinute(), (short) localTime.getSecond(), localTime.get(ChronoField.MILLI_OF_SECOND)
                            );
                        } else {
                            throw new UaException(StatusCodes.Bad_TypeMismatch);
                        }
                    }
                    case S7_DTL -> {
                        if (v instanceof DateTime dt) {
                            ZonedDateTime localTime = dt.getJavaInstant().atZone(ZoneId.systemDefault());
                            // DTL is checked against its wider bounds and written with the full
                            // nanosecond field, unlike Date_And_Time.
                            if (localTime.isBefore(DTL_MIN) || localTime.isAfter(DTL_MAX)) {
                                throw new UaException(StatusCodes.Bad_OutOfRange);
                            }
                            AgLink.symbolic_SetAccessBufferS7_DTLParts(
                                rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), 0,
                                localTime.getYear(), (short) localTime.getMonth().getValue(), (short) localTime.getDayOfMonth(), (short) localTime.get(WeekFields.SUNDAY_START.dayOfWeek()),
                                (short) localTime.getHour(), (short) localTime.getMinute(), (short) localTime.getSecond(), localTime.getNano()
                            );
                        } else {
                            throw new UaException(StatusCodes.Bad_TypeMismatch);
                        }
                    }
                    default -> {
                        // System-specific types not listed above fail with this fixed status code.
                        throw new UaException(2151350272L);
                    }
                }
            }
            default -> {
                // Value types with no write case fail with the same fixed status code.
                throw new UaException(2151350272L);
            }
        }
    }

    /**
     * Writes every element of an array access buffer using the scalar rules for each type. The
     * supplied array must hold at least as many elements as the access buffer; any extra elements
     * are ignored. A range check fails on the first bad element, and elements before it are
     * already in the buffer.
     */
    public static void setArrayInBuffer(Variant value, AglSymbolicRW rw, AglValueType valueType, AglSystemType accessType, long nodeHandle) throws UaException {
        Object v = value.getValue();
        int dimensionCount = AgLink.symbolic_GetArrayDimensionCount(nodeHandle);
        int[] dimensions = new int[dimensionCount];
        for (int i = 0; i < dimensionCount; i++) {
            AglSymbolicGetArrayDimensionResult dimension = AgLink.symbolic_GetArrayDimension(nodeHandle, i);
            dimensions[i] = dimension.Upper - dimension.Lower + 1;
        }

        long accessHandle = rw.getAccessHandle();
        ByteBuffer buffer = rw.getBuffer();
        int bufferLen = rw.getBufferLen();

        // The element count of the access handle sets how many elements are written.
        int arrayLength = AgLink.symbolic_GetAccessBufferElementCount(accessHandle);

        // A Matrix is replaced by its flat elements, so writes of one dimension and of several
        // dimensions use the same loops.
        if (v instanceof Matrix m) {
            v = m.getElements();
        }

        switch (valueType) {
            case UINT8 -> {
                for (int i = 0; i < arrayLength; i++) {
                    // The type is checked inside the loop here, so if arrayLength is 0 nothing is
                    // checked and nothing is written. A null Bool element is written as 0.
                    if (accessType == AglSystemType.S7_Bool) {
                        if (v instanceof Boolean[] b) {
                            AgLink.symbolic_SetAccessBufferUInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), i, Boolean.TRUE.equals(b[i]) ? (short) 1 : (short) 0);
                        } else {
                            throw new UaException(StatusCodes.Bad_TypeMismatch);
                        }
                    } else {
                        if (v instanceof UByte[] ub) {
                            AgLink.symbolic_SetAccessBufferUInt8(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), i, ub[i].shortValue());
                        } else {
                            throw new UaException(StatusCodes.Bad_TypeMismatch);
                        }
                    }
                }
            }
            case UINT16 -> {
                if (v instanceof UShort[] us) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferUInt16(accessHandle, buffer, bufferLen, i, us[i].intValue());
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case UINT32 -> {
                if (v instanceof UInteger[] ui) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferUInt32(accessHandle, buffer, bufferLen, i, ui[i].longValue());
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case UINT64 -> {
                if ((accessType == AglSystemType.S7_ULInt ||
                    accessType == AglSystemType.S7_LWord ||
                    accessType == AglSystemType.S7_LTOD) &&
                    v instanceof ULong[] ul) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferUInt64(accessHandle, buffer, bufferLen, i, ul[i].toBigInteger());
                    }
                } else if (accessType == AglSystemType.S7_LDT && v instanceof DateTime[] dt) {
                    // Each LDT element is checked and encoded the same way as the scalar case. An
                    // out-of-range element stops the loop, and the elements before it are already
                    // in the buffer.
                    for (int i = 0; i < arrayLength; i++) {
                        // LDT holds nanoseconds since 1970-01-01T00:00:00Z.
                        Instant inst = dt[i].getJavaInstant();
                        if (inst.isBefore(LDT_MIN) || inst.isAfter(LDT_MAX)) {
                            throw new UaException(StatusCodes.Bad_OutOfRange);
                        }

                        // Encode the seconds as nanoseconds (multiply by 1B) and add nanos, unsigned.
                        BigInteger nanosSinceEpoch = BIG_BILLION.multiply(BigInteger.valueOf(inst.getEpochSecond()));
                        nanosSinceEpoch = nanosSinceEpoch.add(BigInteger.valueOf(inst.getNano()));

                        AgLink.symbolic_SetAccessBufferUInt64(accessHandle, buffer, bufferLen, i, nanosSinceEpoch);
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case INT8 -> {
                if (v instanceof Byte[] b) {

                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferInt8(accessHandle, buffer, bufferLen, i, b[i]);
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case CHAR8 -> {
                if (v instanceof Byte[] b) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferChar8(accessHandle, buffer, bufferLen, i, (char) b[i].byteValue());
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case INT16 -> {
                if (v instanceof Short[] s) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferInt16(accessHandle, buffer, bufferLen, i, s[i]);
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case CHAR16 -> {
                if (v instanceof Short[] s) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferChar16(accessHandle, buffer, bufferLen, i, (char) s[i].shortValue());
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case INT32 -> {
                if (v instanceof Integer[] ia) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferInt32(accessHandle, buffer, bufferLen, i, ia[i]);
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case INT64 -> {
                if (v instanceof Long[] l) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferInt64(accessHandle, buffer, bufferLen, i, l[i]);
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case FLOAT32 -> {
                if (v instanceof Float[] f) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferFloat32(accessHandle, buffer, bufferLen, i, f[i]);
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case FLOAT64 -> {
                if (v instanceof Double[] d) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferFloat64(accessHandle, buffer, bufferLen, i, d[i]);
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case STRING8 -> {
                if (v instanceof String[] s) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferString8(accessHandle, buffer, bufferLen, i, s[i].getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case STRING16 -> {
                if (v instanceof String[] s) {
                    for (int i = 0; i < arrayLength; i++) {
                        AgLink.symbolic_SetAccessBufferString16(accessHandle, buffer, bufferLen, i, s[i]);
                    }
                } else {
                    throw new UaException(StatusCodes.Bad_TypeMismatch);
                }
            }
            case SYSTEM_SPECIFIC -> {
                switch (accessType) {
                    case S7_S5Time -> {
                        if (v instanceof UInteger[] ui) {
                            for (int i = 0; i < arrayLength; i++) {
                                // Each element is held to the same 9,990,000 limit as the scalar
                                // write.
                                if (ui[i].longValue() > 9_990_000) {
                                    throw new UaException(StatusCodes.Bad_OutOfRange);
                                }
                                AgLink.symbolic_SetAccessBufferS7_S5TimeMs(rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), i, ui[i].longValue(), true);
                            }
                        } else {
                            throw new UaException(StatusCodes.Bad_TypeMismatch);
                        }
                    }
                    case S7_Date_And_Time -> {
                        if (v instanceof DateTime[] dt) {
                            for (int i = 0; i < arrayLength; i++) {
                                ZonedDateTime localTime = dt[i].getJavaInstant().atZone(ZoneId.systemDefault());
                                if (localTime.isBefore(DT_MIN) || localTime.isAfter(DT_MAX)) {
                                    throw new UaException(StatusCodes.Bad_OutOfRange);
                                }
                                AgLink.symbolic_SetAccessBufferS7_Date_and_TimeParts(
                                    rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), i,
                                    localTime.getYear(), (short) localTime.getMonth().getValue(), (short) localTime.getDayOfMonth(), (short) localTime.get(WeekFields.SUNDAY_START.dayOfWeek()),
                                    (short) localTime.getHour(), (short) localTime.getMinute(), (short) localTime.getSecond(), localTime.get(ChronoField.MILLI_OF_SECOND)
                                );
                            }
                        } else {
                            throw new UaException(StatusCodes.Bad_TypeMismatch);
                        }
                    }
                    case S7_DTL -> {
                        if (v instanceof DateTime[] dt) {
                            for (int i = 0; i < arrayLength; i++) {
                                ZonedDateTime localTime = dt[i].getJavaInstant().atZone(ZoneId.systemDefault());
                                if (localTime.isBefore(DTL_MIN) || localTime.isAfter(DTL_MAX)) {
                                    throw new UaException(StatusCodes.Bad_OutOfRange);
                                }
                                AgLink.symbolic_SetAccessBufferS7_DTLParts(
                                    rw.getAccessHandle(), rw.getBuffer(), rw.getBufferLen(), i,
                                    localTime.getYear(), (short) localTime.getMonth().getValue(), (short) localTime.getDayOfMonth(), (short) localTime.get(WeekFields.SUNDAY_START.dayOfWeek()),
                                    (short) localTime.getHour(), (short) localTime.getMinute(), (short) localTime.getSecond(), localTime.getNano()
                                );
                            }
                        } else {
                            throw new UaException(StatusCodes.Bad_TypeMismatch);
                        }
                    }
                    case S7_Counter -> {
                        if (v instanceof UShort[] s) {
                            for (int i = 0; i < arrayLength; i++) {
                                // The value is interpreted as BCD-code in the range of 0-999.
                                if (s[i].shortValue() < 0 || BcdKt.decodeFromBcd16(s[i].shortValue()) > 999) {
                                    throw new UaException(StatusCodes.Bad_OutOfRange);
                                }
                                AgLink.symbolic_SetAccessBufferS7_Counter(accessHandle, buffer, bufferLen, i, s[i].intValue());
                            }
                        } else {
                            throw new UaException(StatusCodes.Bad_TypeMismatch);
                        }
                    }
                    default -> {
                        // System-specific element types not listed above fail with the same fixed
                        // status code as the scalar write.
                        throw new UaException(2151350272L);
                    }
                }
            }
            default -> {
                throw new UaException(2151350272L);
            }
        }
    }
}
