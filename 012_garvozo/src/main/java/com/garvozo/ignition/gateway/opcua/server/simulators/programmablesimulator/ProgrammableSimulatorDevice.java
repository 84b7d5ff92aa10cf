/*
 * Exposes a simulator program as an OPC UA address space. It builds a root folder for the device,
 * a [Controls] folder whose variables read and change the running simulation, and a folder and
 * variable tree built from each tag path of the program. The constructor loads the program from
 * the resource's instructions.csv, creates an executor-backed clock and the SimulationExecutor,
 * and builds every node before the lifecycle starts. Variable reads and writes go through
 * attribute filters that ask the simulator for the current instruction on each access, so values
 * follow the simulation without being pushed into the nodes.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.csv.SimulationCsvUtils;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.SimulatedValueSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.Lifecycle;
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilter;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ProgrammableSimulatorDevice
    extends ManagedAddressSpaceWithLifecycle
    implements Device {
    private final LoggerEx logger = LoggerEx.newBuilder().build(ProgrammableSimulatorDevice.class);
    /**
     * Shared with the node filters, and also used as the monitor while nodes are built.
     */
    private final SimulationExecutor simulator;
    private final SubscriptionModel subscriptionModel;

    private final DeviceContext deviceContext;
    /**
     * Also read directly by the program counter control node.
     */
    private final ProgramClock clock;

    private final ProgrammableSimulatorDeviceConfig config;

    /**
     * Set by createRootNode; the control folder and all program folders and variables hang below
     * it.
     */
    private UaFolderNode rootNode;

    // node ids of the program's folders and variables, so they can be
    // removed when the program nodes are rebuilt
    private final List<NodeId> childNodes = new ArrayList<>();

    /**
     * A missing instructions.csv gives an empty program, and so does a parse failure in
     * parseProgram. The executor is handed a supplier that always returns this one program object.
     * The interval rate and repeat flag are taken from the config before any node reads them.
     */
    public ProgrammableSimulatorDevice(DeviceContext deviceContext, ProgrammableSimulatorDeviceConfig config) {
        super(deviceContext.getServer());
        this.deviceContext = deviceContext;
        this.config = config;
        this.subscriptionModel = new SubscriptionModel(deviceContext.getServer(), this);

        ScheduledExecutorService scheduledService = deviceContext.getGatewayContext().getScheduledExecutorService();
        ExecutorService service = deviceContext.getGatewayContext().getExecutorService();
        this.clock = new ExecutorServiceProgramClock(scheduledService, service);
        SimulatorProgram program = deviceContext.getDecodedResource()
            .resource()
            .getData("instructions.csv")
            .map(ImmutableBytes::getBytesAsStream)
            .map(this::parseProgram)
            .orElseGet(SimulatorProgram::new);
        this.simulator = new SimulationExecutor(clock, () -> program);
        this.simulator.setTimeIntervalRateMillis(config.timeIntervalRate());
        this.simulator.setRepeat(config.repeat());

        // Nodes are built here, before the lifecycle starts, so they exist before the simulator
        // runs.
        buildNodeStructure();

        getLifecycleManager().addLifecycle(new Lifecycle() {
            @Override
            public void startup() {
                // The simulator starts before the subscription model; shutdown stops them in the
                // opposite order.
                simulator.startup();
                subscriptionModel.startup();
                // get preexisting DataItems
                List<DataItem> dataItems = deviceContext.getSubscriptionModel()
                    .getDataItems(deviceContext.getName());
                // register them with this device's subscription model
                onDataItemsCreated(dataItems);
            }

            @Override
            public void shutdown() {
                subscriptionModel.shutdown();
                simulator.shutdown();
            }
        });
    }

    @Override
    public @NonNull String getStatus() {
        return simulator.getStatus().toString();
    }

    /**
     * Each subscription callback is forwarded to this device's own model, which reads values
     * through the node filters.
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

    /**
     * Only the program half of the parse result is returned. Any exception while parsing is logged
     * and yields an empty program, so the device still starts.
     */
    private SimulatorProgram parseProgram(InputStream instructionsCsv) {
        try {
            Pair<SimulatorProgram, List<String>> pair = SimulationCsvUtils.fromCsv(instructionsCsv);
            return pair.getLeft();
        } catch (Exception e) {
            logger.error("Error parsing program, loading blank program.", e);
            return new SimulatorProgram();
        }
    }

    private void buildNodeStructure() {
        // Holds the simulator's monitor for the whole build.
        synchronized (simulator) {
            createRootNode();
            addControlFolder(rootNode);
            addProgramNodes();
        }
    }

    private void createRootNode() {
        // The node id comes from the empty string, and the names wrap the device name in brackets;
        // for example, a device named Sim1 gets browse and display name [Sim1].
        rootNode = new UaFolderNode(
            getNodeContext(),
            deviceContext.nodeId(""),
            deviceContext.qualifiedName(String.format("[%s]", deviceContext.getName())),
            new LocalizedText(String.format("[%s]", deviceContext.getName()))
        );

        getNodeManager().addNode(rootNode);

        // The inverse Organizes reference places this root under the device context's root node.
        rootNode.addReference(new Reference(
            rootNode.getNodeId(),
            NodeIds.Organizes,
            deviceContext.getRootNodeId().expanded(),
            Reference.Direction.INVERSE
        ));
    }

    /**
     * Each control variable has a get/set filter, so its stored value is only a placeholder; reads
     * and writes go straight to the simulator or the clock.
     */
    private void addControlFolder(UaFolderNode rootNode) {
        // internal meta info folder
        UaFolderNode metaFolder = new UaFolderNode(
            getNodeContext(),
            deviceContext.nodeId("[Controls]"),
            deviceContext.qualifiedName("[Controls]"),
            new LocalizedText("[Controls]")
        );

        getNodeManager().addNode(metaFolder);
        rootNode.addOrganizes(metaFolder);

        // repeat

        UaVariableNode repeatNode = UaVariableNode.builder(getNodeContext())
            .setNodeId(deviceContext.nodeId("[Controls]/repeat"))
            .setBrowseName(deviceContext.qualifiedName("[Controls]/repeat"))
            .setDisplayName(new LocalizedText("Repeat"))
            .setDataType(OpcUaDataType.Boolean.getNodeId())
            .setTypeDefinition(NodeIds.BaseDataVariableType)
            .setAccessLevel(AccessLevel.READ_WRITE)
            .setUserAccessLevel(AccessLevel.READ_WRITE)
            .build();

        repeatNode.setValue(new DataValue(new Variant(false)));

        // Reads report the simulator's repeat flag; a write casts the value to Boolean and sets
        // that flag.
        repeatNode.getFilterChain().addLast(
            AttributeFilters.getSetValue(
                ctx -> new DataValue(new Variant(simulator.isRepeat())),
                (ctx, value) -> simulator.setRepeat(((Boolean) value.getValue().getValue()))
            )
        );

        getNodeManager().addNode(repeatNode);
        metaFolder.addOrganizes(repeatNode);

        // pause

        UaVariableNode pauseNode = UaVariableNode.builder(getNodeContext())
            .setNodeId(deviceContext.nodeId("[Controls]/pause"))
            .setBrowseName(deviceContext.qualifiedName("[Controls]/pause"))
            .setDisplayName(new LocalizedText("Pause"))
            .setDataType(OpcUaDataType.Boolean.getNodeId())
            .setTypeDefinition(NodeIds.BaseDataVariableType)
            .setAccessLevel(AccessLevel.READ_WRITE)
            .setUserAccessLevel(AccessLevel.READ_WRITE)
            .build();

        pauseNode.setValue(new DataValue(new Variant(false)));
        // Reads are true only while the simulator status is Paused; writing true pauses and
        // writing false resumes.
        pauseNode.getFilterChain().addLast(
            AttributeFilters.getSetValue(
                ctx -> new DataValue(new Variant(SimulationExecutor.SimStatus.Paused.equals(simulator.getStatus()))),
                (ctx, value) -> {
                    boolean pause = (Boolean) value.getValue().getValue();
                    if (pause) {
                        simulator.pause();
                    } else {
                        simulator.resume();
                    }
                }
            )
        );

        getNodeManager().addNode(pauseNode);
        metaFolder.addOrganizes(pauseNode);

        // reset


        UaVariableNode resetNode = UaVariableNode.builder(getNodeContext())
            .setNodeId(deviceContext.nodeId("[Controls]/reset"))
            .setBrowseName(deviceContext.qualifiedName("[Controls]/reset"))
            .setDisplayName(new LocalizedText("Reset"))
            .setDataType(OpcUaDataType.Boolean.getNodeId())
            .setTypeDefinition(NodeIds.BaseDataVariableType)
            .setAccessLevel(AccessLevel.READ_WRITE)
            .setUserAccessLevel(AccessLevel.READ_WRITE)
            .build();

        resetNode.setValue(new DataValue(new Variant(false)));
        // Always reads false, so it acts as a trigger. Writing true resets the simulator and then
        // rebuilds the program nodes; writing false does nothing.
        resetNode.getFilterChain().addLast(
            AttributeFilters.getSetValue(
                ctx -> new DataValue(new Variant(false)),
                (ctx, value) -> {
                    boolean reset = (Boolean) value.getValue().getValue();
                    if (reset) {
                        simulator.reset();
                        addProgramNodes();
                    }
                }
            )
        );

        getNodeManager().addNode(resetNode);
        metaFolder.addOrganizes(resetNode);

        // current program counter

        UaVariableNode programCounterNode = UaVariableNode.builder(getNodeContext())
            .setNodeId(deviceContext.nodeId("[Controls]/programCounter"))
            .setBrowseName(deviceContext.qualifiedName("[Controls]/programCounter"))
            .setDisplayName(new LocalizedText("Program Counter"))
            .setDataType(OpcUaDataType.UInt64.getNodeId())
            .setTypeDefinition(NodeIds.BaseDataVariableType)
            .setAccessLevel(AccessLevel.READ_ONLY)
            .setUserAccessLevel(AccessLevel.READ_ONLY)
            .build();

        // A read-only view of the clock's program counter, fetched on every read.
        programCounterNode.getFilterChain().addLast(
            AttributeFilters.getValue(
                ctx -> new DataValue(
                    new Variant(clock.programCounter()))
            )
        );

        getNodeManager().addNode(programCounterNode);
        metaFolder.addOrganizes(programCounterNode);

        // current base rate

        UaVariableNode baseRateNode = UaVariableNode.builder(getNodeContext())
            .setNodeId(deviceContext.nodeId("[Controls]/baseRateNode"))
            .setBrowseName(deviceContext.qualifiedName("[Controls]/baseRateNode"))
            .setDisplayName(new LocalizedText("Base Rate"))
            .setDataType(OpcUaDataType.Int64.getNodeId())
            .setTypeDefinition(NodeIds.BaseDataVariableType)
            .setAccessLevel(AccessLevel.READ_WRITE)
            .setUserAccessLevel(AccessLevel.READ_WRITE)
            .build();


        // Reads and writes the simulator's time interval rate in milliseconds; the written value
        // is cast to Long, matching the Int64 data type.
        baseRateNode.getFilterChain().addLast(
            AttributeFilters.getSetValue(
                ctx -> new DataValue(new Variant(simulator.getTimeIntervalRateMillis())),
                (ctx, value) -> simulator.setTimeIntervalRateMillis(((Long) value.getValue().getValue()))
            )
        );

        getNodeManager().addNode(baseRateNode);
        metaFolder.addOrganizes(baseRateNode);

    }

    /**
     * Removes each node recorded in childNodes, then builds one branch per tag path of the current
     * program. For Line1/Motor/Speed, it adds folders with node ids Line1 and Line1/Motor, plus a
     * variable named Speed whose node id is the full path. A path without a slash becomes a
     * variable directly under the root. A failure on one path is logged, and the other paths still
     * build.
     */
    private void addProgramNodes() {
        // Locks childNodes so two rebuilds, such as construction and a reset write, do not
        // interleave their removals and additions.
        synchronized (childNodes) {
            childNodes.forEach(getNodeManager()::removeNode);
            // The _Meta: prefix applies only to variable node ids; folder ids never get it.
            String nodeIdPrefix = config.legacyMode() ? "_Meta:" : "";
            Set<String> paths = simulator.getProgram().getTagPaths();
            paths.forEach(path -> {
                try {
                    // Paths under [Controls] would clash with the control folder's node ids, so
                    // they are rejected and only logged.
                    if (path.startsWith("[Controls]")) {
                        throw new Exception("'[Controls]' is a reserved Browse Path name");
                    }

                    List<String> chopped = Arrays.asList(path.split("/"));
                    Iterator<String> iter = chopped.iterator();

                    UaFolderNode parentNode = rootNode;
                    Optional<String> currentPath = Optional.empty();
                    while (iter.hasNext()) {
                        String name = iter.next();

                        // Every part except the last becomes a folder, and currentPath accumulates
                        // the parts so each folder's node id is its full path.
                        if (iter.hasNext()) {
                            // create folder from current part
                            currentPath = currentPath.map(p -> p + "/" + name).or(() -> Optional.of(name));
                            UaFolderNode folder = new UaFolderNode(
                                getNodeContext(),
                                deviceContext.nodeId(currentPath.get()),
                                deviceContext.qualifiedName(name),
                                new LocalizedText(name)
                            );
                            getNodeManager().addNode(folder);
                            parentNode.addOrganizes(folder);
                            childNodes.add(folder.getNodeId());
                            parentNode = folder;
                        } else {
                            // create variable from final part, and add to parent
                            SimulatedValueSource source = simulator.getTrackedValue(path).getValueSource();
                            NodeId typeId = source.getDataType().getNodeId();
                            Set<AccessLevel> accessLevels = source.isWritable()
                                ? AccessLevel.READ_WRITE
                                : AccessLevel.READ_ONLY;

                            // The browse name uses the whole path, while the display name uses
                            // only the last part.
                            UaVariableNode variableNode = UaVariableNode.builder(getNodeContext())
                                .setNodeId(deviceContext.nodeId(String.format("%s%s", nodeIdPrefix, path)))
                                .setBrowseName(deviceContext.qualifiedName(path))
                                .setDisplayName(new LocalizedText(name))
                                .setDataType(typeId)
                                .setTypeDefinition(NodeIds.BaseDataVariableType)
                                .setAccessLevel(accessLevels)
                                .setUserAccessLevel(accessLevels)
                                .build();
                            getNodeManager().addNode(variableNode);
                            childNodes.add(variableNode.getNodeId());
                            parentNode.addOrganizes(variableNode);
                            variableNode.getFilterChain().addLast(new AttributeFilter() {
                                @Override
                                public @Nullable Object getAttribute(AttributeFilterContext ctx, AttributeId attributeId) {
                                    // The value is looked up on every read, so after a reset the
                                    // node shows whatever instruction now tracks this path, or a
                                    // BAD null value if none does.
                                    if (attributeId == AttributeId.Value) {
                                        ProgramInstruction trackedValue = simulator.getTrackedValue(path);
                                        if (trackedValue != null) {
                                            return trackedValue.getCurrentValue();
                                        } else {
                                            return new DataValue(Variant.NULL_VALUE, StatusCode.BAD);
                                        }
                                    } else if (attributeId == AttributeId.AccessLevel
                                        || attributeId == AttributeId.UserAccessLevel) {
                                        ProgramInstruction instruction = simulator.getTrackedValue(path);
                                        if (instruction != null) {
                                            // Access is recomputed on each read from the
                                            // instruction's writability; an untracked path reads
                                            // as read-only.
                                            return instruction.isWriteable()
                                                ? AccessLevel.toValue(AccessLevel.READ_WRITE)
                                                : AccessLevel.toValue(AccessLevel.READ_ONLY);
                                        } else {
                                            return AccessLevel.toValue(AccessLevel.READ_ONLY);
                                        }
                                    } else {
                                        return ctx.getAttribute(attributeId);
                                    }
                                }

                                @Override
                                public void setAttribute(AttributeFilterContext ctx, AttributeId attributeId, @Nullable Object value) {
                                    // A write to Value becomes the instruction's user value, which
                                    // overrides generated values until it is removed. Writes to
                                    // untracked or non-writable paths are ignored, and other
                                    // attributes go on down the filter chain.
                                    if (attributeId == AttributeId.Value) {
                                        ProgramInstruction instruction = simulator.getTrackedValue(path);
                                        if (instruction != null && instruction.isWriteable()) {
                                            instruction.setUserValue((DataValue) value);
                                        }
                                    } else {
                                        ctx.setAttribute(attributeId, value);
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    // Catching here keeps one bad path from stopping the loop over the rest.
                    logger.error("Error building tag structure", e);
                }
            });
        }

    }
}
