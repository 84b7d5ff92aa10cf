/*
 * Records a drag of one or more blocks by pairing each block's position before the move with its
 * position after it. The constructor must be called after the blocks have moved, because it reads
 * each block's current location as the after point. The supplied rectangles give the before point.
 * Undo and execute then apply one side of every pair.
 */
package com.garvozo.ignition.designer.blockandconnector.undo;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.BlockComponent;
import com.garvozo.ignition.designer.blockandconnector.model.Block;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class UndoMoveBlocks implements UndoManager.UndoAction {

    /**
     * Each array holds two points: index 0 is the original location and index 1 the location after
     * the move.
     */
    Map<Block, Point[]> blocks = new HashMap<>();

    public UndoMoveBlocks(Map<JComponent, Rectangle2D> originalLocations) {
        for (Map.Entry<JComponent, Rectangle2D> entry: originalLocations.entrySet()) {
            JComponent comp = entry.getKey();
            // Entries whose component is not a BlockComponent are skipped, so undo and execute
            // never touch them.
            if (comp instanceof BlockComponent) {
                Block block = ((BlockComponent)comp).getBlock();
                Point newLocation = block.getLocation();

                Rectangle2D origRect = entry.getValue();
                // The original bounds are converted to integer bounds, and their top-left corner
                // becomes the stored original location.
                Point origLocation = DrawingUtilities.round(origRect).getLocation();
                blocks.put(block, new Point[] {origLocation, newLocation});
            }
        }
    }

    @Override
    public String getDescription() {
        return BundleUtil.i18n("BlockAndConnector.UndoMove");
    }

    @Override
    public boolean undo() {
        for (Map.Entry<Block, Point[]> entry: blocks.entrySet()) {
            Block block = entry.getKey();
            Point[] pts = entry.getValue();
            block.setLocation(pts[0]);
        }

        return true;
    }

    @Override
    public boolean execute() {
        // Absolute positions are applied rather than offsets, so calling execute more than once
        // leaves every block at the same place.
        for (Map.Entry<Block, Point[]> entry: blocks.entrySet()) {
            Block block = entry.getKey();
            Point[] pts = entry.getValue();
            block.setLocation(pts[1]);
        }

        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
