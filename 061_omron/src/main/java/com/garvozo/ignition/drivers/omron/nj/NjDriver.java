/*
 * Serves an OPC UA address space from an Omron NJ controller over EtherNet/IP CIP, resolving each
 * item address against a tag map loaded from the device's "tags.tsv" resource. Reads are sorted
 * into scalar, bit, array-element and whole-array items, folded into combined items, turned into
 * requests by the read optimizer and queued on the request executor. Writes follow the same path
 * through the write optimizer. Redundancy state changes connect or disconnect the client and
 * create or drop the subscription model, and the model-change listener hands subscription item
 * changes only to the model currently held. Subscribed addresses become folder or variable nodes,
 * recorded so shutdown can remove them.
 */
package com.garvozo.ignition.drivers.omron.nj;

import com.digitalpetri.enip.EtherNetIpClientConfig;
import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.PortSegment;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.omron.OmronModuleHook;
import com.garvozo.ignition.drivers.omron.nj.diagnostics.NjDiagnosticsAddressSpace;
import com.garvozo.ignition.drivers.omron.nj.requests.AbstractReadRequest;
import com.garvozo.ignition.drivers.omron.nj.requests.WriteTagsRequest;
import com.garvozo.ignition.drivers.omron.nj.requests.optimizer.ReadOptimizer;
import com.garvozo.ignition.drivers.omron.nj.requests.optimizer.WriteOptimizer;
import com.garvozo.ignition.drivers.omron.nj.requests.read.ItemMerger;
import com.garvozo.ignition.drivers.omron.nj.requests.read.MergeableReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.MultipartItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjArrayElementItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjArrayItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjBitItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjMultipartArrayItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjScalarReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.SeparableReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.write.NjArrayElementWriteItem;
import com.garvozo.ignition.drivers.omron.nj.requests.write.NjWriteItem;
import com.garvozo.ignition.drivers.omron.nj.requests.write.NjWriteItemImpl;
import com.garvozo.ignition.drivers.omron.nj.util.DataTypeUtil;
import com.garvozo.ignition.drivers.omron.nj.util.NjElementRange;
import com.garvozo.ignition.drivers.omron.nj.util.NjTagMap;
import com.garvozo.ignition.drivers.omron.nj.util.TsvUtil;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverSubscriptionModel;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;

import java.io.StringReader;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class NjDriver implements Driver {

    /**
     * Nanoseconds per hour (3600 s × 1e9). It turns the configured date/time offset in hours into
     * nanoseconds.
     */
    private static final double HOURS_TO_NS = 3600000000000.0;
    private final LoggerEx logger;
    /**
     * Holds the live subscription model, or null while the driver is inactive or shut down. Every
     * swap is atomic, so only one caller ever gets a given model back to shut it down.
     */
    private final AtomicReference<SubscriptionModel> subscriptionModel = new AtomicReference<>();
    /**
     * One listener instance is kept so it can be removed and re-added on redundancy transitions
     * without ever registering two.
     */
    private final NjModelChangeListener modelChangeListener;

    //Ordered request queue
    private final RequestExecutor requestExecutor;

    private final DriverContext driverContext;

    private final NjDriverConfig driverConfig;
    /**
     * Volatile because setTagMap can replace the whole map while read, write, browse and
     * node-building calls read it from other threads.
     */
    private volatile NjTagMap tagMap;

    /**
     * The pool and the client share one slot path and connection size, and both are handed to the
     * optimizers and the subscription model.
     */
    private final CipConnectionPool connectionPool;
    private final CipClient client;

    /**
     * Both optimizers build requests that readItems and writeItems queue on the request executor.
     */
    private final ReadOptimizer readOptimizer;
    private final WriteOptimizer writeOptimizer;

    /**
     * Both diagnostics address spaces start in the constructor and are shut down only in
     * shutdown().
     */
    private final NjDiagnosticsAddressSpace njDiagnosticsAddressSpace;
    private final SamplingDiagnosticsAddressSpace samplingDiagnosticsAddressSpace;

    // We need to track UA nodes for resubscribe operations
    private final Map<NodeId, UaNode> uaNodeMap = new ConcurrentHashMap<>();

    private volatile RedundancyStateListener redundancyListener;
    /**
     * Written by the redundancy listener and read by the task that transitionToActive submits, so
     * it is volatile.
     */
    private volatile ActivityLevel redundancyActivityLevel;

    /**
     * Splits a trailing ".<digits>" bit index off an address. For "Line1.Status.3", group 1 is
     * "Line1.Status" and group 2 is "3".
     */
    public static final Pattern BIT_PATTERN = Pattern.compile("(.+)\\.(\\d+)$");
    /**
     * Captures the array base before one or more trailing "[n]" index groups. For "Arr[2][3]",
     * group 1 is "Arr". For "Data[1].Arr[2]", group 1 is "Data[1].Arr", because only the final run
     * of indices is stripped.
     */
    public static final Pattern ARRAY_BASE_PATTERN = Pattern.compile("([\\w\\[\\].]*?[\\w.]+?)(?:\\[\\d+])+$");
    /**
     * Matches the final run of "[n]" groups. With find() on "Data[1].Arr[2]" it yields "[2]", not
     * "[1]", because the run has to reach the end.
     */
    public static final Pattern INDEX_END_PATTERN = Pattern.compile("(\\[\\d+])+$");
    /**
     * Pulls each number out of an index run, so "[2][3]" yields "2" and then "3".
     */
    public static final Pattern INDEX_SPLIT_PATTERN = Pattern.compile("\\[(\\d+)]");

    /**
     * The configured hour offset in nanoseconds. Both optimizers and each subscription model
     * receive this same value.
     */
    private final long dateTimeOffsetNanos;

    /**
     * Sets up the driver in a fixed order: load the tag map, start the diagnostics spaces and the
     * request executor, build the lazy CIP client and pool, create the optimizers, and register
     * for redundancy. It connects only if the gateway is Active at this moment.
     */
    public NjDriver(DriverContext driverContext, NjDriverConfig driverConfig) {

        this.driverContext = driverContext;
        this.driverConfig = driverConfig;

        // create a logger w/ the device name in the MDC
        logger = LoggerEx.newBuilder().mdcContext("device-name", driverContext.getDeviceName()).build(String.format("drivers.omron.%s", getClass().getSimpleName()));

        // A device without a "tags.tsv" resource gets an empty string, which initMapping turns
        // into an empty tag map, so every address then fails lookup.
        String tagMapData = driverContext.getDeviceContext().getDecodedResource()
            .resource().getData("tags.tsv").map(ImmutableBytes::getBytesAsString).orElse("");
        tagMap = initMapping(tagMapData);

        // The adapter is looked up by device name and used directly by both diagnostics spaces, so
        // one must already exist for this device.
        LegacyDriverAdapter<?> legacyDriverAdapter = LegacyDriverAdapter.INSTANCES.get(driverContext.getDeviceName());
        samplingDiagnosticsAddressSpace = new SamplingDiagnosticsAddressSpace(
            driverContext.getNodeContext().getServer(), legacyDriverAdapter, legacyDriverAdapter.getDeviceContext());
        samplingDiagnosticsAddressSpace.startup();

        njDiagnosticsAddressSpace = new NjDiagnosticsAddressSpace(
            driverContext.getNodeContext().getServer(), legacyDriverAdapter, this, legacyDriverAdapter.getDeviceContext());
        njDiagnosticsAddressSpace.startup();

        // Requests queued here run in the order they are offered.
        requestExecutor = RequestExecutor.create(
            driverConfig.advanced().connectionSize(),
            10 //TODO: add configuration parameter
        );
        // Blocks until the executor is running, so reads and writes arriving right after
        // construction can be queued.
        requestExecutor.startupBlocking();

        // build an EPath to target the configured slot/backplane port.
        PortSegment slotPort = new PortSegment(1, new byte[]{(byte) driverConfig.advanced().slotNumber()});
        // The padded path is given to both the client and the pool, so every connection is routed
        // through the configured slot.
        EPath.PaddedEPath slotPath = new EPath.PaddedEPath(slotPort);

        EtherNetIpClientConfig config = new EtherNetIpClientConfig.Builder()
                .setHostname(driverConfig.connectivity().hostname())
                .setBootstrapConsumer(b -> {
                    // Binds to the configured local interface only when one is set. Port 0 lets
                    // the OS choose the local port.
                    if (!TypeUtilities.isNullOrEmpty(driverConfig.connectivity().localAddress())) {
                        b.localAddress(driverConfig.connectivity().localAddress(), 0);
                    }
                })
                .setTimeout(Duration.ofMillis(driverConfig.connectivity().timeout()))
                .setExecutor(driverContext.getNodeContext().getServer().getScheduledExecutorService())
                .setEventLoop(driverContext.getEventLoop())
                .setWheelTimer(driverContext.getWheelTimer())
                .setLazy(true) // Allow start/stop on active/inactive state
                .setPersistent(true)
                .build();

        // create the CIP client. This is responsible for connection management
        client = new CipClient(config, slotPath);

        // create a connection pool
        connectionPool = new CipConnectionPool(
                driverConfig.advanced().concurrentRequests(),
                client,
                slotPath,
                driverConfig.advanced().connectionSize()
        );

        // The cast truncates toward zero. For example, 1.5 hours gives 1.5 × 3.6e12 =
        // 5,400,000,000,000 ns.
        dateTimeOffsetNanos = (long) (driverConfig.advanced().dateTimeOffsetHours() * HOURS_TO_NS);

        // The read optimizer gets a ReadItemMerger, so adjacent array elements can be combined
        // into array items or split into multipart items.
        readOptimizer = new ReadOptimizer(this, new ReadItemMerger(), connectionPool, client,
                driverConfig.advanced().connectionSize(), dateTimeOffsetNanos);
        writeOptimizer = new WriteOptimizer(this, connectionPool, client, driverConfig.advanced().connectionSize(), dateTimeOffsetNanos);

        RedundancyManager redundancyManager = driverContext.getGatewayContext().getRedundancyManager();
        // The level is sampled before the listener exists. The constructor's final check uses this
        // value.
        redundancyActivityLevel = redundancyManager.getCurrentState().getActivityLevel();
        redundancyListener = new RedundancyStateListener() {
            @Override
            public void redundancyStateChanged(RedundancyState redundancyState) {
                ActivityLevel prevLevel = redundancyActivityLevel;
                redundancyActivityLevel = redundancyState.getActivityLevel();
                logger.debug(String.format("Redundancy ActivityLevel change: %s -> %s", prevLevel, redundancyActivityLevel));
                // Only Cold deactivates. Any other level reported by the listener, Warm included,
                // activates the driver.
                if (redundancyActivityLevel == ActivityLevel.Cold) {
                    transitionToInactive();
                } else {
                    transitionToActive();
                }
            }

            @Override
            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus clusterPeerConnectionStatus) {
                //nop
            }
        };
        // The listener is registered before the initial activation check, so later state changes
        // are followed from here on.
        redundancyManager.addRedundancyStateListener(redundancyListener);

        modelChangeListener = new NjModelChangeListener();


        // Only Active starts the connection at construction. Under any other level the driver
        // waits for a redundancy event.
        if (redundancyActivityLevel == ActivityLevel.Active) {
            transitionToActive();
        }

        // Register this driver instance with the module hook
        OmronModuleHook.addDriverInstance(this);
    }

    /**
     * Drops the PLC connection and the subscription model, and stops forwarding subscription
     * changes. The disconnect waits up to one second and ignores any failure or timeout, so
     * shutdown of the model always goes ahead.
     */
    private void transitionToInactive() {
        logger.debugf("Device %s: Transitioning to Inactive state...", getDeviceName());
        try {
            // Disconnect from PLC
            client.disconnect().get(1, TimeUnit.SECONDS);
        } catch (Throwable ignored) {
        }

        SubscriptionModel model;
        // getAndSet makes sure only one caller shuts a given model down. Once this runs, the
        // listener sees null and drops item changes.
        if ((model = subscriptionModel.getAndSet(null)) != null) {
            model.shutdown();
        }

        driverContext.getSubscriptionModel().removeModelChangeListener(modelChangeListener);

    }

    /**
     * Starts the connection and re-registers the listener, then builds a new subscription model
     * asynchronously on the server executor. Item changes that arrive before that task publishes
     * the model reach a null model and are skipped.
     */
    private void transitionToActive() {
        logger.debugf("Device %s: Transitioning to Active state...", getDeviceName());

        // Connect to PLC
        client.connect();

        // Restore model change listener
        driverContext.getSubscriptionModel().removeModelChangeListener(modelChangeListener);
        // The removal just before this line means repeated activations do not register the
        // listener twice.
        driverContext.getSubscriptionModel().addModelChangeListener(modelChangeListener);

        // Create the SubscriptionModel on the server executor
        driverContext.getNodeContext().getServer().getExecutorService().submit(() -> {
            // A fresh model is built on every activation. It shares the pool, client, offset and
            // request executor with the rest of the driver.
            SubscriptionModel model = new SubscriptionModel(this, connectionPool, client,
                    driverConfig.advanced().connectionSize(), dateTimeOffsetNanos, requestExecutor);

            // Nodes are rebuilt before the model is published, so subscribed items have their UA
            // nodes in place.
            rebuildUANodes();
            // A model left running by an earlier active level keeps its items; the new one is
            // then not used.
            if (!subscriptionModel.compareAndSet(null, model)) {
                model.shutdown();
            } else if (redundancyActivityLevel == ActivityLevel.Cold && subscriptionModel.compareAndSet(model, null)) {
                // If the driver went Cold while this task was running, it takes back the model it
                // just published and shuts it down, so no model stays live while Cold. The
                // compareAndSet keeps it from touching a different model.
                model.shutdown();
            }
        });
    }

    /**
     * Recreates UA nodes for subscription items whose node is gone from the node manager.
     * Addresses that no longer resolve are logged at debug and skipped, so one bad address does
     * not stop the rest.
     */
    private void rebuildUANodes() {
        driverContext.getSubscriptionModel().getSubscriptionItems().forEach(item -> {
            try {
                // Only missing nodes are built, so nodes that already exist are never added a
                // second time.
                if (!driverContext.getNodeContext().getNodeManager().containsNode(item.getNodeId())) {
                    buildNode(item.getAddress(), item.getNodeId());
                }
            } catch (AddressNotFoundException e) {
                logger.debug(String.format("Resubscriber: Could not build node for address '%s'.", item.getAddress()));
            }
        });
    }

    /**
     * Blank or whitespace-only data gives an empty map instead of handing the TSV reader empty
     * input.
     */
    private NjTagMap initMapping(String tagMap) {
        if (StringUtils.isBlank(tagMap)) {
            return new NjTagMap(Collections.emptyList());
        }
        return new NjTagMap(TsvUtil.read(new StringReader(tagMap)));
    }

    /**
     * In milliseconds, the same value the client config turns into its timeout.
     */
    public long getTimeout() {
        return driverConfig.connectivity().timeout();
    }

    /**
     * Resolves each address into one of five buckets: whole arrays, scalars, scalar bits, array
     * elements and element bits. It then folds bits into their hosts and elements into their
     * arrays, and hands the result to the read optimizer. Unresolvable items get BAD at once, and
     * no request is sent for them.
     */
    @Override
    public void readItems(List<? extends ReadItem> items) {

        Map<String, NjScalarReadItem> scalars = Maps.newHashMap();
        Map<String, NjBitItem> bits = Maps.newHashMap();
        Map<String, NjArrayElementItem> elements = Maps.newHashMap();
        Multimap<String, NjBitItem> elementBits = ArrayListMultimap.create();
        Map<String, NjArrayItem> arrays = Maps.newHashMap();

        items.forEach(i -> {
            try {
                String address = i.getAddress();
                // An exact tag-map hit is tried first, so a tag whose name ends in ".<digits>" is
                // never parsed as a bit address.
                if (tagMap.contains(address)) {
                    if (tagMap.isArray(address)) {
                        if (arrays.containsKey(address)) {
                            arrays.get(address).addItem(i);
                        } else {
                            // Repeated reads of the same address join the first item through
                            // addItem instead of creating a second read.
                            arrays.put(address, new NjArrayItem(tagMap.get(address).get(), i));
                        }
                    } else {
                        if (scalars.containsKey(address)) {
                            scalars.get(address).addItem(i);
                        } else {
                            scalars.put(address, new NjScalarReadItem(tagMap.get(address).get(), i));
                        }
                    }
                } else {
                    // Not a mapped tag: try a bit suffix first, then an array-element form of what
                    // is left.
                    Matcher matcher = BIT_PATTERN.matcher(address);
                    String preBitAddress;
                    int bitIndex = -1;
                    boolean isBit = matcher.matches();
                    preBitAddress = address;
                    if (isBit) {
                        preBitAddress = matcher.group(1);
                        bitIndex = Integer.parseInt(matcher.group(2));
                        // The bit path is taken only when the part before the bit index is itself
                        // a tag. For example, "Arr[2].3" moves on to the element check using
                        // "Arr[2]".
                        if (tagMap.contains(preBitAddress)) {
                            if (bits.containsKey(preBitAddress)) {
                                bits.get(preBitAddress).addItem(i);
                            } else {
                                bits.put(preBitAddress, new NjBitItem(preBitAddress, i, bitIndex));
                            }
                            return;
                        }
                    }

                    // find() strips the final index run. For example, "Arr[2][3]" gives base "Arr"
                    // and indices [2, 3].
                    matcher = ARRAY_BASE_PATTERN.matcher(preBitAddress);
                    if (matcher.find()) {
                        String arrayBase = matcher.group(1);
                        if (tagMap.contains(arrayBase)) {
                            // If bit, check for base array
                            List<Integer> indices = parseIndices(preBitAddress);
                            NjTag baseTag = tagMap.get(arrayBase).get();
                            // The index count must equal the declared dimension count. For
                            // example, "Arr[2]" against a two-dimensional Arr falls through to the
                            // exception and gets BAD.
                            if (indices.size() == baseTag.getDimensions().getElements().size()) {
                                if (isBit) {
                                    // Element bits are kept in a multimap, since several bits of
                                    // one element can be requested. They are attached to element
                                    // items later in mergeElements.
                                    elementBits.put(preBitAddress, new NjBitItem(preBitAddress, i, bitIndex));
                                } else {
                                    elements.put(preBitAddress, new NjArrayElementItem(baseTag, i, indices));
                                }
                                return;
                            }
                        }
                    }
                    // Any address that gets this far matched no tag, bit host or array element.
                    throw new NjTagMap.MappingNotFoundException();
                }
            } catch (NjTagMap.MappingNotFoundException e) {
                // Only the failing item is marked BAD. The loop goes on with the remaining items.
                i.setValue(new DataValue(StatusCode.BAD));
                logger.debugf("Tag mapping not found for READ: %s", i.getAddress());
            }
        });

        // Bits are merged into scalars first. Element bits are merged into elements, and elements
        // into arrays, before both lists are joined.
        List<NjReadItem> mergedItems = mergeScalar(scalars, bits);
        mergedItems.addAll(mergeArrays(arrays, mergeElements(elements, elementBits)));

        // Every request built by the optimizer is queued in the order it was returned.
        List<AbstractReadRequest> requests = readOptimizer.optimize(mergedItems, -1);
        requests.forEach(requestExecutor::offer);
    }

    /**
     * Attaches each bit item to the scalar item of its host tag. If the host tag was not read
     * directly, a new scalar item is created to carry the bits, so the host tag is read once for
     * all its bits.
     */
    private List<NjReadItem> mergeScalar(Map<String, NjScalarReadItem> scalars, Map<String, NjBitItem> bits) {
        List<NjReadItem> readItems = Lists.newArrayList();
        bits.forEach((baseAddress, item) -> {
            if (scalars.containsKey(baseAddress)) {
                scalars.get(baseAddress).addBitItem(item);
            } else {
                // The lookup always succeeds, because readItems adds a bit item only when its host
                // is in the tag map.
                NjTag baseTag = tagMap.get(baseAddress).get();
                scalars.put(baseAddress, new NjScalarReadItem(baseTag, Lists.newArrayList(item)));
            }
        });
        scalars.values().forEach(readItems::add);
        return readItems;
    }

    /**
     * Returns a copy of the element map in which every requested element bit is attached to an
     * element item. Where only bits of an element were requested, an element item with no reader
     * of its own is created to hold them.
     */
    private Map<String, NjArrayElementItem> mergeElements(Map<String, NjArrayElementItem> elements,
                                                          Multimap<String, NjBitItem> elementBits) {
        Map<String, NjArrayElementItem> merged = Maps.newHashMap(elements);
        elementBits.asMap().forEach((elementAddress, bitItems) -> {
            if (merged.containsKey(elementAddress)) {
                bitItems.stream().forEach(merged.get(elementAddress)::addBitItem);
            } else {
                // No element item requested yet; create one to hold the bit items
                Matcher matcher = ARRAY_BASE_PATTERN.matcher(elementAddress);
                // The match always succeeds here, because every address in elementBits already
                // matched this pattern with a mapped base in readItems.
                matcher.find();
                String baseAddress = matcher.group(1);
                NjTag baseTag = tagMap.get(baseAddress).get();
                List<Integer> indices = parseIndices(elementAddress);

                // This constructor takes no read item. The element exists only so its bits are
                // read together.
                NjArrayElementItem eItem = new NjArrayElementItem(baseTag, indices);
                merged.put(elementAddress, eItem);
                bitItems.forEach(eItem::addBitItem);
            }

        });
        return merged;
    }

    /**
     * Folds each element into the whole-array item of its base array when that array is also being
     * read, so it is not read twice. Elements without such an array stay separate read items.
     */
    private List<NjReadItem> mergeArrays(Map<String, NjArrayItem> arrays,
                                               Map<String, NjArrayElementItem> elements) {
        List<NjReadItem> readItems = Lists.newArrayList();

        elements.forEach((elementAddress, element) -> {
            Matcher matcher = ARRAY_BASE_PATTERN.matcher(elementAddress);
            matcher.find();
            String baseAddress = matcher.group(1);
            // The base is found the same way as in readItems. For "Arr[2][3]" the key is "Arr".
            if (arrays.containsKey(baseAddress)) {
                arrays.get(baseAddress).addElement(element);
            } else {
                readItems.add(element);
            }
        });
        arrays.values().stream().forEach(readItems::add);

        return readItems;
    }

    /**
     * Returns the indices of the trailing index run in order, or an empty list if the address does
     * not end in "[n]". For example, "Data[1].Arr[4][7]" gives [4, 7].
     */
    public static List<Integer> parseIndices(String address) {
        List<Integer> indices = Lists.newArrayList();

        Matcher matcher = INDEX_END_PATTERN.matcher(address);
        if (matcher.find()) {
            matcher = INDEX_SPLIT_PATTERN.matcher(matcher.group(0));
            while (matcher.find()) {
                String index = matcher.group(1);
                indices.add(Integer.parseInt(index));
            }
        }
        return indices;
    }

    /**
     * Resolves each address to a whole-tag write or an array-element write, then queues the
     * requests built by the write optimizer. Bit addresses such as "Tag.3" do not end in an index
     * run, so they get BAD.
     */
    @Override
    public void writeItems(List<? extends WriteItem> items) {
        List<NjWriteItem> writeItems = Lists.newArrayList();

        items.forEach(i -> {
            String address = i.getAddress();
            Optional<NjTag> tag = tagMap.get(address);
            try {
                // A tag found in the map is written as a whole, including array tags.
                if (tag.isPresent()) {
                    writeItems.add(new NjWriteItemImpl(tag.get(), i));
                } else {
                    Matcher matcher = ARRAY_BASE_PATTERN.matcher(address);
                    // matches() here, unlike find() in readItems, requires the whole address to be
                    // base plus trailing indices.
                    if (matcher.matches()) {
                        String arrayBase = matcher.group(1);
                        if (tagMap.contains(arrayBase)) {
                            List<Integer> indices = parseIndices(address);
                            NjTag baseTag = tagMap.get(arrayBase).get();
                            // As with reads, a partly indexed multi-dimensional array, such as
                            // "Arr[1]" against two dimensions, is rejected.
                            if (indices.size() == baseTag.getDimensions().getElements().size()) {
                                writeItems.add(new NjArrayElementWriteItem(baseTag, i, indices));
                            } else {
                                throw new NjTagMap.MappingNotFoundException();
                            }
                        } else {
                            throw new NjTagMap.MappingNotFoundException();
                        }
                    } else {
                        throw new NjTagMap.MappingNotFoundException();
                    }
                }
            } catch (NjTagMap.MappingNotFoundException e) {
                i.setWriteStatus(StatusCode.BAD);
                logger.debugf("Tag mapping not found for WRITE: %s", address);
            }
        });

        // Items already marked BAD are not in writeItems, so no request is built for them.
        List<WriteTagsRequest> requests = writeOptimizer.optimize(writeItems);

        requests.forEach(requestExecutor::offer);
    }

    /**
     * Lists children of the starting address. For an array tag these are its index addresses;
     * otherwise they are the tag-map children, prefixed with the starting address. Browsing always
     * completes with GOOD, even when no children are found.
     */
    @Override
    public void browse(BrowseOperation browseOperation) {
        String startingAddress = browseOperation.getStartingAddress();
        List<String> children = Lists.newArrayList();

        // For an array tag, the ranges of every dimension are expanded into full index addresses.
        if (tagMap.isArray(startingAddress)) {
            tagMap.get(startingAddress).ifPresent(tag -> {
                children.addAll(iterateIndexes(startingAddress, tag.getDimensions().getElements()));
            });
        } else {
            // At the root (blank start) child names are used as is. Otherwise "Line1" plus child
            // "Speed" gives "Line1.Speed".
            children.addAll(tagMap.getChildren(startingAddress).stream()
                    .map(childAddress -> (StringUtils.isBlank(startingAddress) ? "" : startingAddress + ".") + childAddress)
                    .collect(Collectors.toList()));
        }

        // A new random UUID is passed on every browse.
        browseOperation.browseDone(StatusCode.GOOD, children, UUID.randomUUID());
    }

    /**
     * Collects every full index combination of the given dimensions, in row-major order.
     */
    private List<String> iterateIndexes(String startingAddress, List<NjElementRange> dimensions) {
        List<String> addresses = Lists.newArrayList();
        iterate(startingAddress, addresses, dimensions);
        return addresses;
    }

    /**
     * Recurses one dimension at a time and adds an address only once the last dimension has been
     * indexed. For example, "Arr" with ranges 0..1 and 0..2 gives Arr[0][0], Arr[0][1], Arr[0][2],
     * Arr[1][0], Arr[1][1], Arr[1][2].
     */
    private void iterate(String addressSoFar, List<String> addresses,
                         List<NjElementRange> dimensions) {
        if (dimensions.isEmpty()) {
            return;
        }

        NjElementRange range = dimensions.get(0);

        // Both ends of the range are inclusive. A range whose end is below its start adds nothing.
        for (int i = range.getStartIndex(); i <= range.getEndIndex(); i++) {
            String nextAddress = String.format("%s[%d]", addressSoFar, i);
            // Only at the last dimension is an address added. Partly indexed addresses are never
            // listed.
            if (dimensions.size() == 1) {
                addresses.add(nextAddress);
            } else {
                iterate(nextAddress, addresses, dimensions.subList(1, dimensions.size()));
            }
        }
    }

    /**
     * Called when an item is subscribed, in order to expose a node for the item to the root folder.
     *
     * @param address the item address.
     * @throws AddressNotFoundException if the item address is not found.
     */
    @Override
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {
        // look up the item by address
        //throw a new AddressNotFoundException if it isn't.
        if (tagMap.contains(address)) {
            // The display name is the last dotted segment, so "Line1.Speed" becomes "Speed". An
            // address with no dot, such as "Speed", stays whole.
            String displayName = StringUtils.defaultIfBlank(StringUtils.substringAfterLast(address, "."), address);
            // Array tags are shown as folders whose children are their element addresses. If the
            // tag type has no OPC UA data type, no node is created and no exception is thrown.
            if (tagMap.isArray(address)) {
                tagMap.get(address).ifPresent(tag ->
                    getDataType(tag).ifPresent(dataType ->
                            createAndAddFolderNode(nodeId, displayName)));
            } else if (tagMap.isFolder(address)) {
                // Folder entries in the tag map get a folder node without any type lookup.
                createAndAddFolderNode(nodeId, displayName);
            } else {
                tagMap.get(address).ifPresent(tag ->
                    getDataType(tag).ifPresent(dataType ->
                            createAndAddTagNode(nodeId, displayName, tag.getAccessLevel(), dataType)));
            }
        } else {
            // Unmapped addresses are tried first as fully indexed array elements, then as bit
            // addresses.
            Matcher matcher = ARRAY_BASE_PATTERN.matcher(address);
            if (matcher.matches()) {
                String baseAddress = matcher.group(1);
                if (tagMap.contains(baseAddress)) {
                    handleIndexedAddress(baseAddress, address, nodeId);
                } else {
                    throw new AddressNotFoundException(String.format("Address %s of type array not found", address));
                }
            } else {
                // Addresses not ending in an index run, such as "Word.3" or "Arr[0].3", go to bit
                // handling.
                handleBitAddress(address, nodeId);
            }
        }
    }

    /**
     * Adds a folder node under namespace index 1 and records it so shutdown can remove it.
     */
    private void createAndAddFolderNode(NodeId nodeId, String displayName) {
        UaFolderNode node = new UaFolderNode(
                driverContext.getNodeContext(),
                nodeId,
                new QualifiedName(1, displayName),
                LocalizedText.english(displayName)
        );
        driverContext.getNodeContext().getNodeManager().addNode(node);

        // Recording the node is what lets shutdown remove it again.
        uaNodeMap.put(node.getNodeId(), node);
    }

    /**
     * Adds a variable node whose access level and data type come from the tag, and records it for
     * removal at shutdown.
     */
    private void createAndAddTagNode(NodeId nodeId, String displayName, EnumSet<AccessLevel> accessLevel,
                                     OpcUaDataType dataType) {
        UaVariableNode node = UaVariableNode.builder(driverContext.getNodeContext())
                .setNodeId(nodeId)
                .setBrowseName(new QualifiedName(1, displayName))
                .setDisplayName(new LocalizedText(displayName))
                .setDescription(new LocalizedText(displayName))
                .setAccessLevel(accessLevel)
                .setUserAccessLevel(accessLevel)
                .setDataType(dataType.getNodeId())
                .build();
        driverContext.getNodeContext().getNodeManager().addNode(node);

        uaNodeMap.put(node.getNodeId(), node);
    }

    /**
     * Builds a variable node for one element of an array tag, typed and permissioned like the base
     * tag. The element count of the address must match the tag's dimensions; for example,
     * "Arr[1][2]" needs a two-dimensional Arr.
     */
    private void handleIndexedAddress(String baseAddress, String address, NodeId nodeId) throws AddressNotFoundException {
        if (tagMap.get(baseAddress).isPresent()) {
            NjTag tag = tagMap.get(baseAddress).get();
            Matcher matcher = INDEX_END_PATTERN.matcher(address);
            int elements = 0;
            if (matcher.find()) {
                matcher = INDEX_SPLIT_PATTERN.matcher(matcher.group(0));
                while (matcher.find()) {
                    elements += 1;
                }
            }
            // This counts the indices without checking them against the tag's ranges, so only the
            // number of dimensions is enforced here.
            if (elements != tag.getDimensions().getElements().size()) {
                throw new AddressNotFoundException(
                        String.format("Error reading array value at address %s: array dimension mismatch", address));
            }
            // For "Arr[1][2]" there is no dot, so the whole address becomes the display name.
            // "Data.Arr[1]" becomes "Arr[1]".
            String displayName = StringUtils.defaultIfBlank(StringUtils.substringAfterLast(address, "."), address);
            getDataType(tag).ifPresent(dataType -> createAndAddTagNode(nodeId, displayName, tag.getAccessLevel(), dataType));
        }
    }

    /**
     * Builds a read-only Boolean node for a bit address. The host may be a tag or an array element
     * such as "Arr[0].1", whose base tag "Arr" is then used. The host type must support bit reads,
     * and the bit index must be 0 to 63.
     */
    private void handleBitAddress(String address, NodeId nodeId) throws AddressNotFoundException {
        Matcher bitMatcher = BIT_PATTERN.matcher(address);
        if (bitMatcher.matches()) {
            String hostAddress = bitMatcher.group(1);
            int bitIndex = Integer.valueOf(bitMatcher.group(2));
            Optional<NjTag> hostTag = tagMap.get(hostAddress);

            // Resolve potential binary array access ie: ArrayTag[0].1
            if (!hostTag.isPresent()) {
                // When the host is not a tag, the trailing indices are stripped to find its base
                // array. Here the index count is not compared with the array's dimensions.
                bitMatcher = ARRAY_BASE_PATTERN.matcher(hostAddress);
                if (bitMatcher.find()) {
                    hostAddress = bitMatcher.group(1);
                    hostTag = tagMap.get(hostAddress);
                }
            }

            // The upper limit of 63 matches the widest (64-bit) host. Nothing here checks the
            // index against the actual width of the host type.
            if (hostTag.isPresent() && canReadBits(hostTag.get()) && bitIndex >= 0 && bitIndex < 64) {

                // Keeps the last two dotted segments, so "Line1.Word.5" is shown as "Word.5". For
                // "Word.5", lastIndexOf returns -1 and the whole address is kept.
                int beforeLast = StringUtils.substringBeforeLast(address, ".").lastIndexOf('.');
                String displayName = StringUtils.defaultIfBlank(address.substring(beforeLast + 1), address);
                createAndAddTagNode(nodeId, displayName, EnumSet.of(AccessLevel.CurrentRead), OpcUaDataType.Boolean);
            } else {
                throw new AddressNotFoundException("bit addressing not supported in host address: " + hostAddress);
            }
        } else {
            throw new AddressNotFoundException("address not found: " + address);
        }
    }

    /**
     * Bit support depends only on the tag's type, as decided by DataTypeUtil.
     */
    private static boolean canReadBits(NjTag tag) {
        return DataTypeUtil.canReadBits(tag.getTagType());
    }

    private Optional<OpcUaDataType> getDataType(NjTag tag) {
        return DataTypeUtil.getDataType(tag.getTagType());
    }

    /**
     * Replaces the map for every later lookup. Nodes and in-flight items built from the old map
     * are left as they are.
     */
    public void setTagMap(NjTagMap map) {
        tagMap = map;
    }

    public List<NjTag> getTags() {
        return tagMap.getTags();
    }

    public Optional<NjTag> getTag(String address) {
        return tagMap.get(address);
    }

    /**
     * Both executors come from the server the driver is attached to; the driver does not own them.
     */
    ExecutorService getEventExecutor() {
        return driverContext.getNodeContext().getServer().getExecutorService();
    }

    ScheduledExecutorService getScheduledExecutor() {
        return driverContext.getNodeContext().getServer().getScheduledExecutorService();
    }

    /**
     * Passes on the CIP client's connection state text as the driver status.
     */
    public String getDriverStatus() {
        return client.getState();
    }

    public SamplingDiagnosticsBus getDiagnosticsBus() {
        return samplingDiagnosticsAddressSpace.getDiagnosticsBus();
    }

    public Optional<SamplingMetrics> getSamplingMetrics() {
        return Optional.of(samplingDiagnosticsAddressSpace.getSamplingMetrics());
    }

    public NjDriverConfig getDriverConfig() {
        return driverConfig;
    }

    /**
     * Stops forwarding subscription changes first, then takes this driver out of the module hook,
     * stops the request queue, shuts down the subscription model and the diagnostics spaces,
     * removes every node it created, and unregisters from redundancy. The final disconnect waits
     * up to one second and ignores any error.
     */
    @Override
    public void shutdown() {
        // Removing the listener first means no item changes reach a model that is about to be shut
        // down.
        driverContext.getSubscriptionModel().removeModelChangeListener(modelChangeListener);
        // Remove driver instance reference in module hook
        OmronModuleHook.removeDriverInstance(this);
        // The executor is stopped before the model, so no queued request runs against a model that
        // has already shut down.
        requestExecutor.shutdownBlocking();
        SubscriptionModel model;
        if ((model = subscriptionModel.getAndSet(null)) != null) {
            model.shutdown();
        }
        njDiagnosticsAddressSpace.shutdown();
        samplingDiagnosticsAddressSpace.shutdown();
        // Only nodes recorded by this driver are removed from the node manager.
        uaNodeMap.forEach((id, node) -> {
            driverContext.getNodeContext().getNodeManager().removeNode(id);
        });
        uaNodeMap.clear();
        driverContext.getGatewayContext().getRedundancyManager().removeRedundancyStateListener(redundancyListener);
        // As in transitionToInactive, a failed or slow disconnect does not stop shutdown.
        try {
            client.disconnect().get(1, TimeUnit.SECONDS);
        } catch (Throwable ignored) {
        }
    }

    public String getDeviceName() {
        return driverContext.getDeviceName();
    }

    /**
     * Forwards subscription item additions and removals to whichever model is live at the moment.
     * While the driver is inactive the model is null and changes are dropped.
     */
    private class NjModelChangeListener implements DriverSubscriptionModel.ModelChangeListener {

        /**
         * A fair lock makes additions and removals reach the model one at a time, in the order
         * they took the lock.
         */
        private final ReentrantLock lock = new ReentrantLock(true);

        @Override
        public void itemsAdded(List<? extends SubscriptionItem> items) {
            try {
                lock.lock();
                SubscriptionModel model = subscriptionModel.get();
                // Empty batches are not forwarded.
                if (model != null && !items.isEmpty()) {
                    model.onItemsCreated(items);
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void itemsRemoved(List<? extends SubscriptionItem> items) {
            try {
                lock.lock();
                SubscriptionModel model = subscriptionModel.get();
                if (model != null && !items.isEmpty()) {
                    model.onItemsDeleted(items);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Used by the read optimizer to combine mergeable items into one whole-array item or a
     * block-split multipart item, and to split a combined item back into its sub-items.
     */
    private static class ReadItemMerger implements ItemMerger {

        @Override
        public NjReadItem merge(NjTag tag, List<MergeableReadItem> items) {
            // Builds a single array item that serves every element gathered from the given items.
            return new NjArrayItem(tag, getElements(items));
        }

        @Override
        public MultipartItem mergePartial(NjTag tag, List<MergeableReadItem> items, int blockSize) {
            // Like merge, but the array read is split into blocks of blockSize.
            return new NjMultipartArrayItem(tag, getElements(items), blockSize);
        }

        /**
         * Flattens the sub-items of every mergeable item into one list. Every sub-item must be an
         * NjArrayElementItem, or the cast throws ClassCastException.
         */
        private List<NjArrayElementItem> getElements(List<MergeableReadItem> items) {
            return items.stream()
                    .map(MergeableReadItem::getItems)
                    .flatMap(Collection::stream)
                    .map(item -> ((NjArrayElementItem)item))
                    .collect(Collectors.toList());
        }

        @Override
        public List<NjReadItem> separate(SeparableReadItem item) {
            // Separating just returns the item's own sub-items.
            return item.getSubItems();
        }
    }
}
