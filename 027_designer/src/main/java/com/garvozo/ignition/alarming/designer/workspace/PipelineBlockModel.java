/*
 * Turns a saved alarm pipeline resource into the block-and-connector model the designer edits. The
 * resource bytes are deserialized, the first root object is taken as the PipelineDescriptor, and
 * updateBlocks builds a map of blocks keyed by UUID: a start block plus one block for each
 * property set whose factory id matches a registered prototype. A listener on the pipeline's block
 * list, and on each prototype's block-mutating properties, reruns updateBlocks, which adds and
 * removes blocks and rebuilds connections. Editor calls write only to the pipeline or to block
 * property sets; the block map itself changes only inside updateBlocks.
 */
package com.garvozo.ignition.alarming.designer.workspace;

import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.designer.DesignerHook;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockPrototype;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

public class PipelineBlockModel extends AbstractChangeable implements BlockDiagramModel {

    /**
     * Diagram dimensions are stored on the pipeline descriptor under this key, so they are saved
     * with the pipeline rather than held in this model.
     */
    public static final Property<Dimension> SIZE = new BasicProperty<>("ui-size", Dimension.class);

    private DesignerContext context;
    private ResourcePath resourcePath;
    private String name;

    private PipelineDescriptor pipeline;

    /**
     * After updateBlocks has run, this holds the start block under START_ID and one entry per
     * block id listed in the pipeline whose prototype was found.
     */
    private Map<UUID, PropertySetBlock> blocks = new HashMap<>();
    /**
     * This list is reused: updateConnections clears and refills it, and getConnections hands out
     * this same list.
     */
    private List<Connection> connections = new ArrayList<>();


    /**
     * If no resource exists at the path, the name stays null, the pipeline is never set and the
     * block map stays empty.
     */
    public PipelineBlockModel(DesignerContext context, ResourcePath resourcePath) throws SerializationException {
        this.context = context;
        this.resourcePath = resourcePath;
        Resource resource = context.getProject().getResource(resourcePath).orElse(null);
        if (resource == null) {
            name = null;
        } else {
            name = resource.getResourceName();
            initPipeline(resource);
        }
    }

    public PipelineBlockModel(DesignerContext context, Resource resource) throws SerializationException {
        this.context = context;
        this.resourcePath = resource.getResourcePath();
        this.name = resource.getResourceName();
        initPipeline(resource);
    }

    private void initPipeline(@Nonnull Resource resource) throws SerializationException {
        // Absent resource data is passed to the deserializer as null; only the first root object
        // is used.
        DeserializationContext ctx = context.createDeserializer().deserialize(resource.getData().map(ImmutableBytes::getBytes).orElse(null));
        pipeline = (PipelineDescriptor) ctx.getRootObjects().get(0);
        if (pipeline == null) {
            throw new NullPointerException("Null pipeline");
        }

        // Blocks are built before the listener is registered, so this first pass is not triggered
        // by the listener.
        updateBlocks();

        pipeline.addPropertyChangeListener(PipelineDescriptor.BLOCKS, blockStructureListener);
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when initPipeline registers it. The same instance is reused for every registration.
     */
    private PropertyChangeListener blockStructureListener = evt -> {
        updateBlocks();
    };


    public PipelineDescriptor getPipeline() {
        return pipeline;
    }

    /**
     * Reconciles the map with the pipeline. For example, if the map holds start, A and B and the
     * pipeline now lists B and C, with C's factory id matching a prototype, then C is added, A is
     * removed and B is kept. Connections are then rebuilt and one state change is fired.
     */
    private void updateBlocks() {
        ObservablePropertySet[] propSets = pipeline.get(PipelineDescriptor.BLOCKS);
        boolean changed = false;

        // add start block if it doesn't exist
        if (!blocks.containsKey(StartBlock.START_ID)) {
            changed = true;
            ObservablePropertySet startBlock = pipeline.get(PipelineDescriptor.STARTING_BLOCK);
            blocks.put(StartBlock.START_ID, new StartBlock(startBlock));
        }

        Set<UUID> presentIds = new HashSet<>();
        // Marking the start id as present keeps the removal pass below from ever dropping the
        // start block.
        presentIds.add(StartBlock.START_ID);
        for (ObservablePropertySet set : propSets) {
            UUID id = set.get(CommonBlockProperties.BLOCK_ID);
            presentIds.add(id);
            // Ids already in the map are not rebuilt, so an existing block keeps the property set
            // and prototype it was created with.
            if (!blocks.containsKey(id)) {
                // we have a new block!
                changed = true;
                String factoryId = set.get(CommonBlockProperties.FACTORY_ID);
                PipelineBlockPrototype prototype = findPrototype(factoryId);
                // A set with no matching prototype gets no block, but its id is still counted as
                // present, so it is simply not shown.
                if (prototype != null) {
                    blocks.put(id, new PipelineBlock(set, prototype));

                    // add change listeners to block-mutating properties on this pipeline block
                    for (Property p : prototype.getBlockMutatingProperties()) {
                        // A change to any of these properties reruns the whole reconciliation,
                        // including a full rebuild of connections.
                        set.addPropertyChangeListener(p, blockStructureListener);
                    }
                    // TODO keep track of these?
                }
            }
        }

        // Entries are removed through the iterator so the map can be changed while it is being
        // walked.
        Iterator<UUID> blockKeys = blocks.keySet().iterator();
        while (blockKeys.hasNext()) {
            if (!presentIds.contains(blockKeys.next())) {
                changed = true;
                blockKeys.remove();
            }
            // TODO if blocks have outbound arcs to missing blocks, remove them?
        }

        // TODO change listeners on propset->input pairs to update connections

        updateConnections();

        // Connections are rebuilt on every pass, but listeners are notified only when a block was
        // added or removed.
        if (changed) {
            fireStateChanged();
        }
    }

    private void updateConnections() {
        connections.clear();
        for (PropertySetBlock b : blocks.values()) {
            // Each block appends its own outgoing connections and gets this model so it can
            // resolve target ids.
            b.getConnections(this, connections);
        }
    }

    @Override
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    @Override
    public String getDiagramName() {
        return name;
    }

    @Override
    public Dimension getDiagramSize() {
        return pipeline.get(SIZE);
    }

    @Override
    public void setDiagramSize(Dimension dim) {
        pipeline.set(SIZE, dim);
        fireStateChanged();
    }

    @Override
    public Block getBlock(UUID id) {
        return blocks.get(id);
    }

    @Override
    public UUID getConnectedSetRoot() {
        return StartBlock.START_ID;
    }

    @Override
    public boolean isConnectionValid(AnchorPoint addingStartAnchor, AnchorPoint addingEndAnchor) {
        // Every pair of anchors is accepted.
        return true;
    }

    @Override
    public void addBlock(Block block) {
        // Only PipelineBlocks are passed on, so any other block type is ignored. A duplicate id
        // throws, and only the backing set goes to the pipeline.
        if (block instanceof PipelineBlock) {
            if (blocks.containsKey(block.getId())) {
                throw new IllegalArgumentException(String.format("Block '%s' already exists in diagram.", block.getId()));
            }
            pipeline.addBlock(((PipelineBlock) block).getBackingSet());
        }
    }

    @Override
    public void deleteBlock(Block block) {
        // The start block cannot be deleted; the call is ignored for it.
        if (block.getId().equals(StartBlock.START_ID)) return;

        pipeline.removeBlock(block.getId());
    }

    @Override
    public Iterable<? extends Block> getBlocks() {
        return blocks.values();
    }


    /**
     * Find the designer block prototype with the given factory id.
     */
    public PipelineBlockPrototype findPrototype(String factoryId) {
        // This is a linear scan in which the first matching prototype wins. factoryId must be
        // non-null.
        for (PipelineBlockPrototype prototype : DesignerHook.get(context).getPipelineBlockTypes()) {
            if (factoryId.equals(prototype.getFactoryId()))
                return prototype;
        }
        return null;
    }

    @Override
    public void addConnection(AnchorPoint origin, AnchorPoint terminus) {
        addConnection(origin, terminus.getBlock().getId());
    }

    public void addConnection(AnchorPoint origin, UUID destinationBlockId) {
        // Both block ids must already be in the map.
        PropertySetBlock start = blocks.get(origin.getBlock().getId());
        Block end = blocks.get(destinationBlockId);

        Property<UUID> output = start.getOutput(origin.getId());
        // The link is stored only as the origin output property holding the destination id.
        // Setting it again replaces the earlier target of that output.
        start.getBackingSet().set(output, end.getId());

        updateConnections();
        fireStateChanged();
    }

    @Override
    public void deleteConnection(AnchorPoint origin, AnchorPoint terminus) {
        PropertySetBlock start = blocks.get(origin.getBlock().getId());

        Property<UUID> output = start.getOutput(origin.getId());
        // Removing the output property removes the link; the terminus anchor is not consulted.
        start.getBackingSet().remove(output);

        updateConnections();
        fireStateChanged();
    }

    @Override
    public Collection<Connection> getConnections() {
        // Callers see the live list, which is cleared and refilled on every update.
        return connections;
    }
}
