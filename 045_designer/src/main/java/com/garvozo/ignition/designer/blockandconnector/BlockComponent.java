package com.garvozo.ignition.designer.blockandconnector;

import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.Block;

import java.awt.Shape;

import javax.swing.JPanel;

/**
 * The component that stands for one block in a block diagram. The block fills it with its own UI
 * through {@link Block#initUI(BlockComponent)}; this component carries the diagram state of the
 * block ("connected" to the diagram's root, "selected" on the selected path) as bound properties
 * that the block's UI follows.
 */
public class BlockComponent extends JPanel {

    private final Block block;
    private boolean connected = false;
    private boolean selected = false;

    public BlockComponent(Block block) {
        // With a null layout manager, children keep the bounds they are given.
        super(null);
        this.block = block;
        // Not opaque, so the diagram behind shows through wherever the block's UI does not paint.
        setOpaque(false);
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Finds the anchor of this block whose hot spot contains the given point, in this component's
     * coordinates (anchor hot spots are relative to the block). Returns null if none does.
     */
    public AnchorPoint findAnchor(int x, int y) {
        // A block with no anchor list has no anchor to hit.
        if (block.getAnchorPoints() == null) {
            return null;
        }
        for (AnchorPoint ap : block.getAnchorPoints()) {
            Shape hotSpot = ap.getHotSpot();
            // Anchors without a hot spot are never hit; the first match in list order wins.
            if (hotSpot != null && hotSpot.contains(x, y)) {
                return ap;
            }
        }
        return null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        boolean old = this.connected;
        this.connected = connected;
        // firePropertyChange sends nothing when the old and new values are equal, so setting the
        // same state notifies no one.
        firePropertyChange("connected", old, connected);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        boolean old = this.selected;
        this.selected = selected;
        firePropertyChange("selected", old, selected);
    }
}
