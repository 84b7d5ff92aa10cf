/*
 * Runs a block-and-connector workspace in its own window, backed by an in-memory diagram model
 * rather than a project resource. main initialises the look and feel, builds the workspace around
 * a status label, opens a fresh Model and puts both into a frame. Model keeps blocks in a
 * UUID-keyed map and connections in a list, and fires a state change after its edits. Its
 * constructor creates two BasicBlocks, links the origin anchors of one to a terminus of the other,
 * then adds a RandomChangingBlock. Each BasicBlock builds anchor descriptors that its BasicBlockUI
 * reads live, and RandomChangingBlock rebuilds them every five seconds with a random count.
 */
package com.garvozo.ignition.designer.blockandconnector.standalone;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.designer.blockandconnector.AbstractBlockWorkspace;
import com.garvozo.ignition.designer.blockandconnector.BlockComponent;
import com.garvozo.ignition.designer.blockandconnector.blockui.AnchorDescriptor;
import com.garvozo.ignition.designer.blockandconnector.blockui.BasicBlockUI;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorType;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;
import com.garvozo.ignition.designer.blockandconnector.model.impl.AbstractBlock;
import com.garvozo.ignition.designer.blockandconnector.model.impl.LookupConnection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;

public class StandaloneBandCWorkspace extends AbstractBlockWorkspace
{
    // Arbitrary resource id for the standalone model.
    public static final ResourceId RESOURCE_ID =
        new ResourceId("test", new ResourceType("ignition", "block"), "block");
    
    /**
     * May be null, in which case status messages are dropped.
     */
    private JLabel statusLabel;


    public StandaloneBandCWorkspace(JLabel statusLabel) {
        this.statusLabel = statusLabel;
    }
    
    @Override
    protected void setStatusMessage(String message) {
        // The null check lets the workspace be constructed without any label to report to.
        if (statusLabel != null)
            statusLabel.setText(message);
    }
    
    @Override
    protected String getTabToolTip(@NotNull DesignableContainer designableContainer) {
        // No tooltip is supplied for tabs.
        return null;
    }

    public static void main(String[] args) {
        IgnitionLookAndFeel.init();

        final JFrame frame = new JFrame("Standalone B-and-C Workspace");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(1200, 800);

        JLabel statusLabel = new JLabel();
        
        final StandaloneBandCWorkspace w = new StandaloneBandCWorkspace(statusLabel);
        // The model is opened before the workspace is placed in the frame and shown.
        w.open(new Model());

        JPanel contents = new JPanel(new BorderLayout());
        contents.add(w, BorderLayout.CENTER);
        contents.add(statusLabel, BorderLayout.SOUTH);
        frame.setContentPane(contents);
        frame.setVisible(true);
        // A null argument centres the frame on the screen.
        frame.setLocationRelativeTo(null);
    }

    @Override
    public String copyBlocks(Collection<Block> collection) {
        return null;
    }

    @Override
    public Collection<Block> pasteBlocks(String s) {
        return null;
    }

    private static class Model extends AbstractChangeable implements BlockDiagramModel
    {
        /**
         * Blocks are keyed by their own id; being a HashMap, iteration order is not the order of
         * insertion.
         */
        Map<UUID, Block> blocks = new HashMap<>();
        Dimension diagramSize = new Dimension(1000, 600);
        List<Connection> connections = new ArrayList<>();
        /**
         * Set to the id of the first block created and reported as the connected-set root.
         */
        UUID firstUuid = null;

        Model() {
            for (int i = 1; i <= 2; i++) {
                UUID id = UUID.randomUUID();
                blocks.put(id, new BasicBlock(id, "BLOCK " + i));
                // x is 25 + 300 * i, so block 1 sits at (325, 50) and block 2 at (625, 50).
                blocks.get(id).setLocation(new Point(25 + (300 * i), 50));
                if (i == 1) {
                    firstUuid = id;
                }
            }
            Block prevblock = null;
            // Walks the blocks in map order, linking each block to the one before it. With two
            // blocks there is one linking step: every origin anchor of the earlier block connects
            // to the first terminus of the later one.
            for (Map.Entry<UUID, Block> blockEntry : blocks.entrySet()) {
                Block block = blockEntry.getValue();

                if (prevblock != null) {
                    Optional<AnchorPoint> terminus = block.getAnchorPoints()
                            .stream()
                            .filter(AnchorPoint::isConnectorTerminus)
                            .findFirst();

                    // If the later block exposes no terminus point, nothing is connected.
                    if (terminus.isPresent()) {
                            prevblock.getAnchorPoints().stream()
                            .filter(AnchorPoint::isConnectorOrigin)
                            .forEach(t -> addConnection(t, terminus.get()));
                    }
                }

                prevblock = block;
            }
            UUID id = UUID.randomUUID();
            // Added after the linking loop, so the changer starts with no connections and at the
            // default location (0, 0).
            blocks.put(id, new RandomChangingBlock(id, "Changer"));
        }

        @Override
        public String getDiagramName() {
            return "Standalone";
        }

        @Override
        public ResourcePath getResourcePath() {
            return RESOURCE_ID.getResourcePath();
        }

        @Override
        public Dimension getDiagramSize() {
            return diagramSize;
        }
        
        @Override
        public void setDiagramSize(Dimension dim) {
            // Stores the caller's Dimension as is, then notifies listeners.
            diagramSize = dim;
            fireStateChanged();
        }
        
        @Override
        public Block getBlock(UUID id) {
            return blocks.get(id);
        }

        @Override
        public Iterable<Block> getBlocks() {
            return blocks.values();
        }
        
        @Override
        public Collection<Connection> getConnections() {
            return connections;
        }
        
        @Override
        public boolean isConnectionValid(AnchorPoint addingStartAnchor, AnchorPoint addingEndAnchor) {
            // Any pair of anchors is accepted.
            return true;
        }
        
        @Override
        public void addBlock(Block block) {
            blocks.put(block.getId(), block);
            fireStateChanged();
        }

        @Override
        public UUID getConnectedSetRoot() {
            return firstUuid;
        }

        @Override
        public void addConnection(AnchorPoint origin, AnchorPoint terminus) {
            // No duplicate check, so adding the same pair twice gives two connections; each add
            // fires a state change.
            connections.add(new LookupConnection(this, origin, terminus));
            fireStateChanged();
        }
        
        @Override
        public void deleteBlock(Block block) {
            if (blocks.remove(block.getId()) != null) {
                fireStateChanged();
            }
        }
        
        @Override
        public void deleteConnection(AnchorPoint origin, AnchorPoint terminus) {
            // Removes only the first connection matching both ends; the state change fires even
            // when nothing matched.
            Iterator<Connection> iter = connections.iterator();
            while (iter.hasNext()) {
                Connection c = iter.next();
                if (c.getOrigin().equals(origin) && c.getTerminus().equals(terminus)) {
                    iter.remove();
                    break;
                }
            }

            fireStateChanged();
        }
    }

    private static class RandomChangingBlock extends BasicBlock {

        RandomChangingBlock(UUID uuid, String name) {
            super(uuid, name);
            // A Swing Timer repeats by default and runs on the event thread, so anchors are
            // rebuilt every 5000 ms for the life of the program.
            Timer t = new Timer(5000, e -> initAnchors());
            t.start();
        }

        @Override
        public int getNumberOfAnchors() {
            // nextInt(10) yields 0 to 9 and the max lifts 0 to 1, so there are 1 to 9 origin
            // anchors; for example a draw of 0 gives 1.
            return Math.max(new Random().nextInt(10), 1);
        }
    }


    private static class BasicBlock extends AbstractBlock
    {
        protected UUID uuid;
        protected String name;
        protected Point location = new Point(0, 0);
        
        /**
         * Read directly by the UI's getAnchors, so rebuilding this list changes what the UI shows
         * once it is told to refresh.
         */
        List<AnchorDescriptor> anchors = new ArrayList<>();

        protected BasicBlockUI ui;

        BasicBlock(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;

            // Runs before ui is assigned; because getNumberOfAnchors is an overridable call, a
            // subclass's count already applies during construction.
            initAnchors();

            ui = new BasicBlockUI(this) {

                @Override
                protected boolean isDetailsPanelRequired() {
                    return false;
                }

                @Override
                protected String getTitle() {
                    return BasicBlock.this.name;
                }

                @Override
                protected Icon getIcon() {
                    return null;
                }

                @Override
                protected Collection<AnchorDescriptor> getAnchors() {
                    return BasicBlock.this.anchors;
                }
            };

        }

        public int getNumberOfAnchors() {
            return 20;
        }

        protected void initAnchors() {
            // Clearing first keeps repeated calls from piling up anchors. The layout is always one
            // terminus named "in" followed by num origins named "out 0" to "out num-1"; with the
            // default 20 that is 21 descriptors.
            anchors.clear();
            anchors.add(new AnchorDescriptor(AnchorType.Terminus, "in", "IN"));

            int num = this.getNumberOfAnchors();

            for (int i = 0; i < num; i++) {
                AnchorDescriptor out = new AnchorDescriptor(AnchorType.Origin, "out " + i,
                        "OUT " + i);
                anchors.add(out);
            }

            // Tells listeners that the block's UI must be rebuilt from the new descriptors.
            fireUIChanged();
        }

        @Override
        public void initUI(BlockComponent blockComponent) {
            ui.install(blockComponent);
        }
        
        @Override
        public AnchorPoint getDefaultDropAnchor(AnchorPoint oppositeAnchor) {
            // Ignores the opposite anchor and returns the first terminus point, or null if the UI
            // has none.
            for (AnchorPoint ap : ui.getAnchorPoints()) {
                if (ap.isConnectorTerminus())
                    return ap;
            }
            
            return null;
        }
        
        @Override
        public Collection<AnchorPoint> getAnchorPoints() {
            return ui.getAnchorPoints();
        }

        @Override
        public UUID getId() {
            return uuid;
        }

        @Override
        public Point getLocation() {
            return location;
        }
        
        @Override
        public void setLocation(Point newLocation) {
            // Copies the point so later changes to the caller's object do not move the block, then
            // reports the move.
            this.location = new Point(newLocation);
            fireBlockMoved();
        }
        
        @Override
        public Block copy(Map<UUID, UUID> newIds) {
            // The new id comes from newIds, so a missing entry gives the copy a null id. Anchors
            // are rebuilt from scratch, and a RandomChangingBlock is copied as a plain BasicBlock
            // with 20 origins.
            BasicBlock copy = new BasicBlock(newIds.get(this.uuid), this.name);
            copy.setLocation(this.location);
            return copy;
        }
    }
}
