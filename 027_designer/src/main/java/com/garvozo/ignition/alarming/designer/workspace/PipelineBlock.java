/*
 * Adapts a pipeline block's property set to the block-and-connector editor. The block's id,
 * location, mirroring and output links are all kept in the backing set. Anchors and connections
 * are derived from the prototype's outputs for the current set. Each block has one shared input
 * anchor "__IN" and one origin anchor per output, named after the output property. An output that
 * holds a block UUID is drawn as a connection to that block's input. The anchor list is rebuilt
 * when any property the prototype lists as structure-changing changes. isMirrored, setMirrored and
 * the anchor-point methods read the inner UI, which initUI creates.
 */
package com.garvozo.ignition.alarming.designer.workspace;

import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.designer.api.OutputDescriptor;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockPrototype;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.designer.blockandconnector.BlockComponent;
import com.garvozo.ignition.designer.blockandconnector.blockui.AnchorDescriptor;
import com.garvozo.ignition.designer.blockandconnector.blockui.BasicBlockUI;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorType;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;
import com.garvozo.ignition.designer.blockandconnector.model.impl.AnchorPointId;
import com.garvozo.ignition.designer.blockandconnector.model.impl.LookupConnection;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JPanel;

// Base block representation for all pipeline blocks.
//
// Each pipeline block acts as a Block in the block+connector framework. To support that, each
// PipelineBlock has its own BasicBlockUI instance to represent itself in the UI, and uses a
// PropertySet as its data holder.

public class PipelineBlock extends PropertySetBlock {
    /**
     * One input anchor is shared by every block. Connections find their terminus through its id,
     * "__IN".
     */
    static final AnchorDescriptor INPUT = new AnchorDescriptor(AnchorType.Terminus, "__IN",
        BundleUtil.i18n("alarm.PipelineBlocks.AlarmIn"));

    ObservablePropertySet backingSet;
    PipelineBlockPrototype prototype;
    BasicBlockUI ui;
    /**
     * Replaced as a whole by buildAnchorList, never changed in place. The UI reads it through
     * getAnchors.
     */
    List<AnchorDescriptor> anchors;

    /**
     * Kept in the backing set so the mirroring is stored with the block's data. It defaults to
     * false.
     */
    public final static Property<Boolean> MIRRORED = new BasicProperty<>("ui-mirrored", Boolean.class, false);


    public PipelineBlock(ObservablePropertySet backingSet, PipelineBlockPrototype prototype) {
        this.backingSet = backingSet;
        this.prototype = prototype;

        buildAnchorList();

        // Rebuilds the anchors from the prototype's outputs for the current set, then fires a UI
        // change so the block is drawn with the new anchors.
        PropertyChangeListener structureListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                buildAnchorList();
                fireUIChanged();
            }
        };

        // Only the properties the prototype lists trigger a rebuild. Changes to other properties
        // leave the anchors as they are.
        for (Property<?> mutator : prototype.getBlockMutatingProperties()) {
            backingSet.addPropertyChangeListener(mutator, structureListener);
        }

    }

    /**
     * Reads from the UI, so initUI must already have run.
     */
    public boolean isMirrored() {
        return ui.isMirrored();
    }

    /**
     * Writes to the backing set so the value persists, and updates the UI so it shows at once. The
     * UI must already exist.
     */
    public void setMirrored(boolean mirrored) {
        backingSet.set(MIRRORED, mirrored);
        ui.setMirrored(mirrored);
    }

    @Override
    public ObservablePropertySet getBackingSet() {
        return backingSet;
    }

    /**
     * The anchor id of an origin anchor is its output property's name, as set up in
     * buildAnchorList. An id that matches no current output throws a NullPointerException that
     * names the id.
     */
    @Override
    public Property<UUID> getOutput(Object anchorId) {
        List<OutputDescriptor> outputs = prototype.getOutputs(backingSet);
        for (OutputDescriptor out : outputs) {
            if (anchorId.equals(out.getProperty().getName())) {
                return out.getProperty();
            }
        }
        throw new NullPointerException(String.format("Output '%s' not found.", anchorId));
    }

    @Override
    public void getConnections(PipelineBlockModel model, List<Connection> connections) {
        // Connections are recomputed on every call from the output properties, so the drawing
        // follows the data.
        UUID sourceId = getId();

        List<OutputDescriptor> outputs = prototype.getOutputs(backingSet);
        for (OutputDescriptor out : outputs) {
            UUID destinationId = backingSet.get(out.getProperty());
            if (destinationId != null) {
                // Links to blocks that aren't present in the model yet, such as a pasted block
                // still to be added, are left out of the drawing but kept in the data.
                if (model.getBlock(destinationId) != null) {
                    // The origin uses the output property name, and the terminus uses the
                    // destination block's INPUT id. This mirrors the anchor ids built in
                    // buildAnchorList.
                    AnchorPointId originId = new AnchorPointId(sourceId, out.getProperty().getName());
                    AnchorPointId terminusId = new AnchorPointId(destinationId, INPUT.getId());
                    connections.add(new LookupConnection(model, originId, terminusId));
                }
            }
        }
    }

    public PipelineBlockPrototype getPrototype() {
        return prototype;
    }

    // build a list of anchor descriptors that reflects the anchors presented by this block.
    private void buildAnchorList() {
        List<AnchorDescriptor> anchors = new ArrayList<>();
        anchors.add(INPUT);
        List<OutputDescriptor> outputs = prototype.getOutputs(backingSet);
        for (OutputDescriptor out : outputs) {
            anchors.add(new AnchorDescriptor(AnchorType.Origin, out.getProperty().getName(), out.getDisplayName().toString()));
        }
        this.anchors = anchors;
    }


    @Override
    public UUID getId() {
        return backingSet.get(CommonBlockProperties.BLOCK_ID);
    }

    @Override
    public Point getLocation() {
        return backingSet.get(LOCATION);
    }

    @Override
    public void setLocation(Point newLocation) {
        backingSet.set(LOCATION, newLocation);
        fireBlockMoved();
    }

    /**
     * Clones the backing set, gives it the new id for this block, and retargets only those outputs
     * whose destination is also in the map. Example: copying A→B with {A:A', B:B'} gives A'→B'.
     * Copying A alone with {A:A'} gives A'→B.
     */
    @Override
    public Block copy(Map<UUID, UUID> newIds) {
        ObservablePropertySet set = new BasicPropertySet(backingSet);
        set.set(CommonBlockProperties.BLOCK_ID, newIds.get(getId()));
        for (OutputDescriptor out : prototype.getOutputs(set)) {
            UUID destination = set.get(out.getProperty());
            if (destination != null) {
                if (newIds.containsKey(destination)) {
                    UUID retarget = newIds.get(destination);
                    set.set(out.getProperty(), retarget);
                }
            }
        }
        // The copy is built through the constructor, so it gets its own anchor list and structure
        // listeners. Its UI stays null until initUI is called.
        return new PipelineBlock(set, prototype);
    }

    @Override
    public Collection<AnchorPoint> getAnchorPoints() {
        return ui.getAnchorPoints();
    }

    @Override
    public AnchorPoint getDefaultDropAnchor(AnchorPoint oppositeAnchor) {
        // Takes the first anchor point the UI reports. The anchor list gives INPUT to the UI
        // first.
        return ui.getAnchorPoints().get(0);
    }

    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    public void initUI(BlockComponent parent) {
        // The UI is created once and reused when the block is installed again. Mirroring is read
        // from the backing set only when the UI is created.
        if (ui == null) {
            ui = new UI();
            ui.setMirrored(backingSet.getNonNull(MIRRORED, false));
        }
        ui.install(parent);
    }

    private class UI extends BasicBlockUI {

        public UI() {
            super(PipelineBlock.this);
        }

        @Override
        protected Collection<AnchorDescriptor> getAnchors() {
            return anchors;
        }

        @Override
        protected String getTitle() {
            return prototype.getTitle().toString();
        }

        @Override
        protected Icon getIcon() {
            return prototype.getSmallIcon();
        }

        @Override
        protected boolean isDetailsPanelRequired() {
            return prototype.isPreviewPanelSupported();
        }

        @Override
        protected void initDetailsPanel(JPanel details) {
            // The prototype fills the preview area from the block's backing set. This method is
            // used only when isDetailsPanelRequired is true.
            prototype.initPreviewPanel(backingSet, details);
        }
    }
}
