/*
 * Exposes a CSV-defined simulation program as an OPC UA address space for one device. The
 * constructor wires three pieces together: a program clock running on the gateway's scheduled and
 * general executors, a SimulationExecutor that parses its program from the settings, and a
 * SubscriptionModel that receives every data-item and monitoring callback. It then builds the node
 * tree. That tree has a bracketed root folder, a "[Controls]" folder whose variables read and
 * write simulator state through attribute delegates, and one folder chain plus one leaf variable
 * per program tag path. The lifecycle starts the simulator before the subscription model and stops
 * them in reverse order, and a write to the reset control rebuilds the program nodes.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.csv.SimulationCsvUtils;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.SimulatedValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.core.nodes.VariableNode;
import org.eclipse.milo.opcua.sdk.server.Lifecycle;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.delegates.AttributeDelegate;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;

/**
 * Acts both as the managed address space holding the nodes and as the Device the server calls for
 * name, status and subscription events.
 */
public class ProgrammableSimulatorDevice extends ManagedAddressSpaceWithLifecycle implements Device {

    private final LoggerEx logger = LoggerEx.newBuilder().build(ProgrammableSimulatorDevice.class);

    private final SimulationExecutor simulator;

    private final SubscriptionModel subscriptionModel;

    private final DeviceContext deviceContext;

    private final ProgramClock clock;

    private final ProgrammableSimulatorSettings settings;

    /**
     * Assigned once in createRootNode; the control folder and every top-level program folder or
     * variable hang from it.
     */
    private UaFolderNode rootNode;

    // A list of all nodes (read: folders and variables) that were actually generated for the
    // device. This is tracked essentially just so we can clear the tree structure in a reset
    private final List<NodeId> childNodes = new ArrayList<>();

    /**
     * Settings are copied into the simulator before buildNodeStructure runs, because
     * addProgramNodes reads the tag paths from simulator.getProgram().
     */
    public ProgrammableSimulatorDevice(
        DeviceContext deviceContext,
        ProgrammableSimulatorSettings settings
    ) {
        super(deviceContext.getServer());
        this.deviceContext = deviceContext;
        this.settings = settings;
        this.subscriptionModel = new SubscriptionModel(deviceContext.getServer(), this);

        // Set up the simulator program clock
        ScheduledExecutorService scheduledService = deviceContext.getGatewayContext().getScheduledExecutorService();
        ExecutorService service = deviceContext.getGatewayContext().getExecutorService();
        // Both executors come from the gateway context, so the clock's scheduling shares the
        // gateway's thread pools.
        this.clock = new ExecutorServiceProgramClock(scheduledService, service);

        // Set up the simulator
        this.simulator = new SimulationExecutor(clock, () -> getProgram(settings));
        // These settings values are only starting points; the Repeat and Base Rate control nodes
        // can change them at runtime without touching the settings record.
        simulator.setTimeIntervalRateMillis(settings.getTimeIntervalRate());
        simulator.setRepeat(settings.isRepeat());

        // Set up the node structure
        buildNodeStructure();

        // Handle a few lifecycle tasks
        getLifecycleManager().addLifecycle(new Lifecycle() {
            @Override
            public void startup() {
                // The simulator starts before the subscription model, and data items are fed in
                // last.
                simulator.startup();
                subscriptionModel.startup();

                // pick up the data items that already exist for this device
                List<DataItem> dataItems = deviceContext.getSubscriptionModel().getDataItems(getName());
                // Data items that existed before startup are replayed through the same path as
                // newly created ones, so they get picked up.
                onDataItemsCreated(dataItems);
            }

            @Override
            public void shutdown() {
                // Teardown mirrors startup: the subscription model stops first, then the
                // simulator.
                subscriptionModel.shutdown();
                simulator.shutdown();
            }
        });
    }

    @Nonnull
    @Override
    public String getName() {
        return deviceContext.getName();
    }

    @Nonnull
    @Override
    public String getStatus() {
        // The status is the simulator's SimStatus rendered with toString; the pause control
        // compares against the same enum.
        return simulator.getStatus().toString();
    }

    @Nonnull
    @Override
    public String getTypeId() {
        return ProgrammableSimulatorDeviceType.TYPE_ID;
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        // Each of the four Device callbacks forwards unchanged to the SubscriptionModel, which
        // owns all subscription handling.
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

    // Parses the program from the settings; falls back to a blank program if parsing fails
    private SimulatorProgram getProgram(ProgrammableSimulatorSettings settings) {
        try {
            // fromCsv returns the program together with a list of strings, and only the program is
            // kept. Any exception during parsing swaps in an empty SimulatorProgram, so the device
            // still builds without throwing.
            Pair<SimulatorProgram, List<String>> pair = SimulationCsvUtils.fromCsv(
                settings.getProgramInstructions()
            );
            return pair.getLeft();
        } catch (Exception e) {
            logger.error("Error parsing program, loading blank program.", e);
            return new SimulatorProgram();
        }
    }

    private void buildNodeStructure() {
        // synchronized to prevent simulator updates while structure is being applied
        synchronized (simulator) {
            // The root has to exist first, because addControlFolder and addProgramNodes both
            // attach their nodes beneath rootNode.
            createRootNode();
            addControlFolder(rootNode);
            addProgramNodes();
        }
    }

    private void createRootNode() {
        // The root takes the device's node id for the empty path. Its browse and display names
        // wrap the device name in brackets, so a device named Sim1 shows as "[Sim1]".
        rootNode = new UaFolderNode(
            getNodeContext(),
            deviceContext.nodeId(""),
            deviceContext.qualifiedName(String.format("[%s]", getName())),
            new LocalizedText(String.format("[%s]", getName()))
        );

        getNodeManager().addNode(rootNode);

        // The inverse Organizes reference links this root to the device root node id from the
        // context, which is how browsing reaches it from above.
        rootNode.addReference(new Reference(
            rootNode.getNodeId(),
            Identifiers.Organizes,
            deviceContext.getRootNodeId().expanded(),
            Reference.Direction.INVERSE
        ));
    }

    private void addControlFolder(UaFolderNode rootNode) {
        // Meta node
        UaFolderNode metaFolder = new UaFolderNode(
            getNodeContext(),
            deviceContext.nodeId("[Controls]"),
            deviceContext.qualifiedName("[Controls]"),
            new LocalizedText("[Controls]")
        );

        getNodeManager().addNode(metaFolder);
        rootNode.addOrganizes(metaFolder);

        // Simulator Controls

        // Repeat
        UaVariableNode repeatNode = UaVariableNode.builder(getNodeContext())
            .setNodeId(deviceContext.nodeId("[Controls]/repeat"))
            .setBrowseName(deviceContext.qualifiedName("[Controls]/repeat"))
            .setDisplayName(new LocalizedText("Repeat"))
            .setDataType(BuiltinDataType.Boolean.getNodeId())
            .setTypeDefinition(Identifiers.BaseDataVariableType)
            .setAccessLevel(AccessLevel.READ_WRITE)
            .setUserAccessLevel(AccessLevel.READ_WRITE)
            .build();
        // Reads go through the delegate installed next, so this stored value is never what a
        // client sees.
        repeatNode.setValue(new DataValue(new Variant(false)));
        repeatNode.setAttributeDelegate(new AttributeDelegate() {
            @Override
            public DataValue getValue(AttributeContext context, VariableNode node) {
                return new DataValue(new Variant(simulator.isRepeat()));
            }

            @Override
            public void setValue(AttributeContext context, VariableNode node, DataValue value) {
                // The written Variant must hold a Boolean for the cast to succeed. The simulator's
                // repeat flag changes directly, and the settings record is left as it was.
                simulator.setRepeat((boolean) value.getValue().getValue());
            }
        });
        getNodeManager().addNode(repeatNode);
        metaFolder.addOrganizes(repeatNode);

        // Pause
        UaVariableNode pauseNode = UaVariableNode.builder(getNodeContext())
            .setNodeId(deviceContext.nodeId("[Controls]/pause"))
            .setBrowseName(deviceContext.qualifiedName("[Controls]/pause"))
            .setDisplayName(new LocalizedText("Pause"))
            .setDataType(BuiltinDataType.Boolean.getNodeId())
            .setTypeDefinition(Identifiers.BaseDataVariableType)
            .setAccessLevel(AccessLevel.READ_WRITE)
            .setUserAccessLevel(AccessLevel.READ_WRITE)
            .build();
        pauseNode.setValue(new DataValue(new Variant(false)));
        pauseNode.setAttributeDelegate(new AttributeDelegate() {
            @Override
            public DataValue getValue(AttributeContext context, VariableNode node) {
                // This reads true only while the status is exactly Paused; every other status
                // reads false.
                return new DataValue(new Variant(
                    SimulationExecutor.SimStatus.Paused.equals(simulator.getStatus())
                ));
            }

            @Override
            public void setValue(AttributeContext context, VariableNode node, DataValue value) {
                // Writing true pauses the simulator and writing false resumes it.
                if ((boolean) value.getValue().getValue()) {
                    simulator.pause();
                } else {
                    simulator.resume();
                }
            }
        });
        getNodeManager().addNode(pauseNode);
        metaFolder.addOrganizes(pauseNode);

        // Reset
        UaVariableNode resetNode = UaVariableNode.builder(getNodeContext())
            .setNodeId(deviceContext.nodeId("[Controls]/reset"))
            .setBrowseName(deviceContext.qualifiedName("[Controls]/reset"))
            .setDisplayName(new LocalizedText("Reset"))
            .setDataType(BuiltinDataType.Boolean.getNodeId())
            .setTypeDefinition(Identifiers.BaseDataVariableType)
            .setAccessLevel(AccessLevel.READ_WRITE)
            .setUserAccessLevel(AccessLevel.READ_WRITE)
            .build();
        resetNode.setValue(new DataValue(new Variant(false)));
        resetNode.setAttributeDelegate(new AttributeDelegate() {
            @Override
            public DataValue getValue(AttributeContext context, VariableNode node) {
                // Reset always reads false, so it works as a momentary trigger and not as a stored
                // flag.
                return new DataValue(new Variant(false));
            }

            @Override
            public void setValue(AttributeContext context, VariableNode node, DataValue value) {
                if ((boolean) value.getValue().getValue()) {
                    // After the simulator resets, the program nodes are rebuilt from the program
                    // it then holds. Writing false does nothing.
                    simulator.reset();
                    addProgramNodes();
                }
            }
        });
        getNodeManager().addNode(resetNode);
        metaFolder.addOrganizes(resetNode);

        // Expose the program counter - this is a read-only value meant just to help users
        // debug their programs a little bit easier
        UaVariableNode programCounterNode = UaVariableNode.builder(getNodeContext())
            .setNodeId(deviceContext.nodeId("[Controls]/programCounter"))
            .setBrowseName(deviceContext.qualifiedName("[Controls]/programCounter"))
            .setDisplayName(new LocalizedText("Program Counter"))
            .setDataType(BuiltinDataType.UInt64.getNodeId())
            .setTypeDefinition(Identifiers.BaseDataVariableType)
            .setAccessLevel(AccessLevel.READ_ONLY)
            .setUserAccessLevel(AccessLevel.READ_ONLY)
            .build();
        // The delegate overrides only getValue, and the node is READ_ONLY. Each read asks the
        // clock for its current program counter, which is declared as UInt64.
        programCounterNode.setAttributeDelegate(new AttributeDelegate() {
            @Override
            public DataValue getValue(AttributeContext context, VariableNode node) {
                return new DataValue(new Variant(clock.programCounter()));
            }
        });
        getNodeManager().addNode(programCounterNode);
        metaFolder.addOrganizes(programCounterNode);

        // expose the base rate for the simulator
        UaVariableNode baseRateNode = UaVariableNode.builder(getNodeContext())
            .setNodeId(deviceContext.nodeId("[Controls]/baseRateNode"))
            .setBrowseName(deviceContext.qualifiedName("[Controls]/baseRateNode"))
            .setDisplayName(new LocalizedText("Base Rate"))
            .setDataType(BuiltinDataType.Int64.getNodeId())
            .setTypeDefinition(Identifiers.BaseDataVariableType)
            .setAccessLevel(AccessLevel.READ_WRITE)
            .setUserAccessLevel(AccessLevel.READ_WRITE)
            .build();
        baseRateNode.setAttributeDelegate(new AttributeDelegate() {
            @Override
            public DataValue getValue(AttributeContext context, VariableNode node) {
                // The base rate is in milliseconds. A write must carry a long (an Int64 variant)
                // or the cast in setValue fails.
                return new DataValue(new Variant(simulator.getTimeIntervalRateMillis()), StatusCode.GOOD);
            }

            @Override
            public void setValue(AttributeContext context, VariableNode node, DataValue value) {
                simulator.setTimeIntervalRateMillis((long) value.getValue().getValue());
            }
        });
        getNodeManager().addNode(baseRateNode);
        metaFolder.addOrganizes(baseRateNode);
    }

    /**
     * Rebuilds the program nodes. It first removes the node ids already recorded in childNodes,
     * then walks each tag path. Each path is split on "/", and every segment except the last
     * becomes a folder whose id is the cumulative path. The last segment becomes the variable. For
     * "Line1/Motor/Speed" this gives folders "Line1" and "Line1/Motor" and a variable with id
     * "Line1/Motor/Speed". It runs under the childNodes lock, so two rebuilds cannot interleave.
     */
    private void addProgramNodes() {
        synchronized (childNodes) {
            childNodes.forEach(getNodeManager()::removeNode);

            // Only the leaf variable ids get this prefix; folder ids never carry it. In legacy
            // mode the variable above gets the id "_Meta:Line1/Motor/Speed".
            String nodeIdPrefix = settings.isLegacyMode() ? "_Meta:" : "";
            Set<String> paths = simulator.getProgram().getTagPaths();

            paths.forEach(path -> {
                try {
                    // The check runs before any node is created, so a rejected path adds nothing.
                    // The catch below logs the error and moves on to the next path.
                    if (path.startsWith("[Controls]")) {
                        throw new Exception("'[Controls]' is a reserved Browse Path name");
                    }

                    List<String> chopped = Arrays.asList(path.split("/"));
                    Iterator<String> iter = chopped.iterator();
                    UaFolderNode parentNode = rootNode;
                    Optional<String> currentPath = Optional.empty();

                    while (iter.hasNext()) {
                        String name = iter.next();

                        // If another segment follows this one, the current segment is a parent
                        // folder and not the leaf.
                        if (iter.hasNext()) { // there are parents
                            // Builds the cumulative path: "Line1" on the first segment, then
                            // "Line1/Motor".
                            currentPath = currentPath
                                .map(p -> p + "/" + name)
                                .or(() -> Optional.of(name));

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
                        } else { // final part of the path - the "leaf" node
                            // The value source is read once at build time to choose the declared
                            // data type and the initial access level.
                            SimulatedValueSource source = simulator.getTrackedValue(path).getValueSource();
                            NodeId typeId = source.getDataType().getNodeId();
                            ImmutableSet<AccessLevel> accessLevels = source.isWritable() ?
                                AccessLevel.READ_WRITE : AccessLevel.READ_ONLY;

                            UaVariableNode variableNode = UaVariableNode.builder(getNodeContext())
                                .setNodeId(deviceContext.nodeId(String.format("%s%s", nodeIdPrefix, path)))
                                .setBrowseName(deviceContext.qualifiedName(path))
                                .setDisplayName(new LocalizedText(name))
                                .setDataType(typeId)
                                .setTypeDefinition(Identifiers.BaseDataVariableType)
                                .setAccessLevel(accessLevels)
                                .setUserAccessLevel(accessLevels)
                                .build();
                            getNodeManager().addNode(variableNode);
                            childNodes.add(variableNode.getNodeId());
                            parentNode.addOrganizes(variableNode);

                            // Attach Simulated Values
                            variableNode.setAttributeDelegate(new AttributeDelegate() {
                                @Override
                                public DataValue getValue(AttributeContext context, VariableNode node) {
                                    // The path is looked up again on every read rather than
                                    // holding the instruction from build time. If no instruction
                                    // is tracked for the path, the read returns a BAD status.
                                    ProgramInstruction trackedValue = simulator.getTrackedValue(path);
                                    if (trackedValue != null) {
                                        return trackedValue.getCurrentValue();
                                    } else {
                                        return new DataValue(new Variant(new Object()), StatusCode.BAD);
                                    }
                                }

                                @Override
                                public void setValue(AttributeContext context, VariableNode node, DataValue value) {
                                    ProgramInstruction instruction = simulator.getTrackedValue(path);
                                    // A write is silently dropped when the path is no longer
                                    // tracked or the instruction is not writeable.
                                    if (instruction != null && instruction.isWriteable()) {
                                        instruction.setUserValue(value);
                                    }
                                }

                                @Override
                                public UByte getAccessLevel(AttributeContext context, VariableNode node) {
                                    ProgramInstruction instruction = simulator.getTrackedValue(path);
                                    if (instruction != null) {
                                        // Access level is worked out on each read from the live
                                        // instruction, which overrides the level fixed at build
                                        // time. When the instruction is missing it returns null.
                                        return instruction.isWriteable() ?
                                            AccessLevel.toValue(AccessLevel.READ_WRITE) : AccessLevel.toValue(AccessLevel.READ_ONLY);
                                    } else {
                                        return null;
                                    }
                                }

                                @Override
                                public UByte getUserAccessLevel(AttributeContext context, VariableNode node) {
                                    // User access level always mirrors the node's own access
                                    // level.
                                    return getAccessLevel(context, node);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // The catch covers a single path, so one bad path never stops the others from
                    // being built.
                    logger.error("Error building tag structure", e);
                }
            });
        }
    }
}
