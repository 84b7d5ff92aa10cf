/*
 * Adapts the designer's generic item-manipulation calls to a block diagram whose root is a
 * BlockDesignableContainer holding BlockComponent children. A drag goes through moveObject, which
 * only stages a rounded location in locations. While the drag runs, getBounds reports that staged
 * point. notifyObjectsMoved then writes it into each Block model, clears the map and records one
 * undo step. Resizing becomes a diagram size or a block location, and copyMove clones blocks under
 * fresh ids into the workspace's selected diagram.
 */
package com.garvozo.ignition.designer.blockandconnector;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;
import com.garvozo.ignition.designer.blockandconnector.undo.UndoAddBlock;
import com.garvozo.ignition.designer.blockandconnector.undo.UndoMoveBlocks;
import com.garvozo.ignition.designer.designable.JComponentItemDelegate;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JComponent;

public class BlockDiagramItemDelegate extends JComponentItemDelegate {

    /**
     * Workspace whose selected container receives the blocks created by copyMove.
     */
    AbstractBlockWorkspace workspace;

    public BlockDiagramItemDelegate(AbstractBlockWorkspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public boolean isOffsettingParent(JComponent container)  {
        return true;
    }

    @Override
    public boolean isMovable(JComponent item)  { return true; }

    @Override
    public boolean isLocked(JComponent item)  {
        return false;
    }

    @Override
    public boolean isRotateCapable(JComponent item)  { return false; }

    @Override
    public boolean isContainer(JComponent item)  {
        // Only the diagram root is treated as a container, so no block is reported as a parent of
        // other items.
        return item instanceof BlockDesignableContainer;
    }

    @Override
    public List<JComponent> findObjectsAt(DesignableContainer container, Point point)  {
        // Only direct children are hit-tested, in component order, and the container is appended
        // last, so the list is never empty. A point inside two overlapping blocks returns both
        // blocks ahead of the container.
        List<JComponent> ret = new ArrayList<JComponent>();
        JComponent parent = (JComponent)container;
        for(int i=0; i<parent.getComponentCount(); i++) {
            JComponent c = (JComponent)parent.getComponent(i);
            if(c.getBounds().contains(point))  {
                ret.add(c);
            }
        }
        ret.add(parent);
        return ret;
    }

    @Override
    public JComponent getParent(JComponent child)  {
        if (child instanceof BlockDesignableContainer) {
            //  The root diagram container has no parent
            return null;
        }
        
        return (JComponent) child.getParent();
    }

    @Override
    public void addObject(JComponent parent, JComponent newChild, Rectangle2D newBounds)  {
    }

    @Override
    public void scaleObject(JComponent object, Rectangle2D newBounds)  {
        // Rounds the requested bounds to whole pixels. The diagram keeps only the size and a block
        // keeps only the location; any other component type is ignored.
        Rectangle rect = DrawingUtilities.round(newBounds);

        if(object instanceof BlockDesignableContainer) {
            ((BlockDesignableContainer)object).getModel().setDiagramSize(rect.getSize());
        }
        else if(object instanceof BlockComponent) {
            ((BlockComponent)object).getBlock().setLocation(rect.getLocation());
        }
    }

    @Override
    public void rotateObject(JComponent object, double angle, Point2D rotationAnchor)  {
        //  Not used for this style of designable
    }

    @Override
    public void setZOrderPosition(JComponent item, int position)  {
        //  nop
    }

    /**
     * Staged drag positions keyed by component, filled by moveObject and emptied by
     * notifyObjectsMoved. While an entry exists, getBounds reports it instead of the component's
     * real location.
     */
    Map<JComponent, Point> locations = new HashMap<JComponent, Point>();

    @Override
    public Rectangle2D getBounds(JComponent source, JComponent relativeTo, Rectangle2D rect)  {
        if(locations.containsKey(source))
        {
            // Keeps the component's current width and height but substitutes the staged top-left,
            // so a block dragged to (120, 40) reports bounds at (120, 40) before its Block model
            // has moved.
            Rectangle r = source.getBounds();
            r.setLocation(locations.get(source));
            
            rect = initRect(rect, r);
            return convertRect(source, relativeTo, rect);
        }
        return super.getBounds(source, relativeTo, rect);
    }

    @Override
    public void moveObject(JComponent object, Point2D newLocation)  {
        // Nothing moves here; the point is only recorded until the move is committed.
        locations.put(object, DrawingUtilities.round(newLocation));
    }

    @Override
    public void notifyObjectsMoved(List<JComponent> objects, Map<JComponent, Rectangle2D> originalPositions)  {
        // Set once any BlockComponent is committed, so a drag of only non-block items adds no undo
        // entry and a multi-block drag adds a single one.
        boolean undo = false;
        for (JComponent object : objects)  {
            if (object instanceof BlockComponent) {
                undo = true;
                Point2D newLocation = locations.get(object);
                ((BlockComponent) object).getBlock().setLocation(DrawingUtilities.round(newLocation));
            }
        }
        // Clearing the map ends the staged state for every dragged item, so later getBounds calls
        // fall back to the real component bounds.
        locations.clear();
        if(undo) {
            // The undo entry receives the designer's original positions, after the blocks already
            // hold their new locations.
            UndoManager.getInstance().add(new UndoMoveBlocks(originalPositions));
        }
    }

    @Override
    public void notifyObjectsRotated(List<JComponent> objects, double angle, Point2D rotationAnchor)  {
    }

    /**
     * Casts each dragged component to BlockComponent to reach its Block model.
     */
    private final Function<JComponent, Block> componentToBlock = new Function<JComponent, Block>() {
        @Override
        public Block apply(JComponent input) {
            return ((BlockComponent)input).getBlock();
        }
    };

    @Override
    public void copyMove(List<JComponent> objects, double dX, double dY)  {
        Map<UUID, UUID> idMap = new HashMap<UUID, UUID>();

        // Lists.transform returns a lazy view, so componentToBlock is applied again on each of the
        // two passes below.
        List<Block> oldBlocks = Lists.transform(objects, componentToBlock);
        List<Block> newBlocks = new ArrayList<Block>();

        // Because every id is assigned up front, a block copied in the second pass can look up the
        // new id of a block that comes after it in the list.
        for (Block oldBlock : oldBlocks) {
            //  Create the mapping before we copy the blocks (and more importantly the anchors)
            idMap.put(oldBlock.getId(), UUID.randomUUID());
        }

        for (Block oldBlock : oldBlocks) {
            // A null copy is skipped, so fewer blocks than were selected may be added.
            Block newBlock = oldBlock.copy(idMap);
            if(newBlock != null) {
                Point location = newBlock.getLocation();
                // Offsets are truncated toward zero by the int cast, so a shift of 10.7 and -3.4
                // moves the copy by 10 and -3.
                newBlock.setLocation(new Point(location.x + (int)dX, location.y + (int)dY));
                newBlocks.add(newBlock);
            }
        }
        
        // Copies go into the model of the workspace's currently selected diagram.
        BlockDiagramModel model = workspace.getSelectedContainer().getModel();
        
        //  Add the blocks as an undoable event
        for (Block block : newBlocks) {
            // Each block is added to the model and records its own UndoAddBlock entry.
            model.addBlock(block);
            UndoManager.getInstance().add(new UndoAddBlock(workspace, model, block, true));
        }
    }
}
