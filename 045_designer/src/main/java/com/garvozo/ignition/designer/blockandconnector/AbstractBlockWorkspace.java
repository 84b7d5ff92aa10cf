/*
 * An abstract workspace for block diagrams. It opens each BlockDiagramModel inside a
 * BlockDesignableContainer, which is built with an edge router and a connection painter from
 * factory methods that subclasses can override. It keeps the shared UndoManager's active context
 * in step with which container is selected or closed. It replaces the normal selection tool with
 * ConnectionTool. That tool tracks the anchor or connection under the cursor on every move and
 * drag. A drag that starts on an anchor is sent to the container as connector creation, and any
 * other drag goes to ordinary selection. Subclasses provide the block copy/paste serialization.
 */
package com.garvozo.ignition.designer.blockandconnector;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;
import com.garvozo.ignition.designer.blockandconnector.model.ConnectionPainter;
import com.garvozo.ignition.designer.blockandconnector.model.impl.ArrowConnectionPainter;
import com.garvozo.ignition.designer.blockandconnector.routing.EdgeRouter;
import com.garvozo.ignition.designer.blockandconnector.routing.OrthogonalEdgeRouter;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.designable.BasicGridSettings;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.IGridSettings;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.tools.SelectionTool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;

import javax.annotation.Nullable;
import javax.swing.JPopupMenu;

import org.python.google.common.base.Objects;

public abstract class AbstractBlockWorkspace extends AbstractDesignableWorkspace {
    protected transient BasicGridSettings gridSettings = new BasicGridSettings();

    private transient BlockDiagramItemDelegate delegate = new BlockDiagramItemDelegate(this);

    protected AbstractBlockWorkspace() {
        // Closing a container discards its undo history, and selecting one makes its history the
        // active one; a null container is ignored in both cases.
        addDesignableWorkspaceListener(new DesignableWorkspaceAdapter() {
            @Override
            public void containerClosed(DesignableContainer designableContainer) {
                if (designableContainer != null) {
                    UndoManager.getInstance().destroyContext(designableContainer);
                }
            }

            @Override
            public void containerSelected(DesignableContainer designableContainer) {
                if (designableContainer != null) {
                    UndoManager.getInstance().setSelectedContext(designableContainer);
                }
            }
        });
    }

    @Override
    public BlockDesignableContainer getSelectedContainer() {
        // The cast relies on containers being opened through open(BlockDiagramModel), which wraps
        // every model in a BlockDesignableContainer.
        return (BlockDesignableContainer) super.getSelectedContainer();
    }

    protected void open(BlockDiagramModel model) {
        super.open(newDesignableContainer(model));
    }

    /**
     * Both factories receive the model, so a subclass can pick a router or painter per diagram; by
     * default they give orthogonal routing and arrow painting.
     */
    protected BlockDesignableContainer newDesignableContainer(BlockDiagramModel model) {
        return new BlockDesignableContainer(this, model, newEdgeRouter(model), newConnectionPainter(model));
    }

    /**
     * The base implementation offers no menu and returns null; the parameters are there for
     * overrides.
     */
    public JPopupMenu createConnectorEndMenu(BlockDiagramModel model, AnchorPoint startAnchor, Point end) {
        return null;
    }
    
    @Override
    protected void onClose(DesignableContainer dc) {
        ((BlockDesignableContainer) dc).onClose();
    }

    @Override
    public DesignableDelegate getItemDelegate(DesignableContainer designableContainer) {
        // One delegate instance is shared by all containers, and the container argument is
        // ignored.
        return delegate;
    }

    @Override
    public Color getEditorBackground() {
        return IgnitionLookAndFeel.Colors.Base800;
    }

    @Override
    public IGridSettings getGridSettings() {
        return gridSettings;
    }

    @Override
    protected IDesignTool newSelectionTool() {
        return new ConnectionTool();
    }

    protected EdgeRouter newEdgeRouter(BlockDiagramModel model) {
        return new OrthogonalEdgeRouter();
    }

    protected ConnectionPainter newConnectionPainter(BlockDiagramModel model) {
        return new ArrowConnectionPainter();
    }

    /**
     * True when the one selected item is the container itself rather than a block; ConnectionTool
     * uses it to gate the selection control, and BlockActionHandler uses it to gate delete and
     * copy.
     */
    public boolean isRootSelected() {
        return getSelectedItemsCount() == 1 && getSelectedItems().get(0) instanceof BlockDesignableContainer;
    }

    @SuppressWarnings("UnusedDeclaration")
    protected class ConnectionTool extends SelectionTool {
        /**
         * Anchor under the cursor as of the last updateHover; a drag starts a connector only when
         * this is non-null at drag start.
         */
        AnchorPoint hover = null;
        /**
         * Set from a connector-starting drag start until its drag end, so the whole drag is routed
         * to the container even if the cursor leaves the anchor partway.
         */
        boolean addingConnector = false;
        Hoverable hoveringOver = null;

        @Override
        public ISelectionControl newSelectionControl() {
            // The rubber-band selection control is only offered while the root is selected;
            // otherwise null is returned.
            if (isRootSelected()) {
                return super.newSelectionControl();
            }
            return null;
        }

        @Override
        public void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
            // hover was set by earlier onMove calls, so pressing on an anchor and dragging begins
            // a connector there instead of moving or selecting blocks.
            if (hover != null) {
                addingConnector = true;
                BlockDesignableContainer container = getSelectedContainer();
                container.beginAddingConnector(hover, lastPoint);
                // Refreshes hover at once so whatever lies under the current point is highlighted
                // from the first drag step.
                updateHover(lastPoint);
            }
            else {
                super.onDragStart(startPoint, lastPoint, r, modifiers);
            }
        }

        @Override
        public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
            // Hover is refreshed before dispatch on every step, so targets highlight while a
            // connector is being dragged.
            updateHover(lastPoint);
            if (addingConnector) {
                BlockDesignableContainer container = getSelectedContainer();
                container.updateAddingConnector(lastPoint);
            }
            else {
                super.onDrag(startPoint, lastPoint, r, modifiers);
            }
        }

        @Override
        public void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
            updateHover(lastPoint);
            if (addingConnector) {
                BlockDesignableContainer container = getSelectedContainer();
                container.finishAddingConnector(lastPoint);
                // Cleared so the next drag is judged again from the hover state at its start.
                addingConnector = false;
            }
            else {
                super.onDragEnd(startPoint, lastPoint, r, modifiers);
            }
        }

        @Override
        public void onPress(Point p, int modifiers) {
            BlockDesignableContainer container = getSelectedContainer();
            // A press on a connection selects it and is consumed; a press elsewhere sets the
            // selected connection to null and passes on to the selection tool.
            Connection connector = container.findConnection(p.x, p.y);
            container.setSelectedConnection(connector);
            if (connector == null) {
                super.onPress(p, modifiers);
            }
        }

        @Override
        public void onMove(Point move, int modifiers) {
            updateHover(move);
        }

        private void updateHover(final Point point) {
            BlockDesignableContainer container = getSelectedContainer();
            Component atPoint = container.findComponentAt(point);
            if (atPoint instanceof Hoverable) {
                setHovering((Hoverable) atPoint);
            }
            else {
                setHovering(null);
            }

            // An anchor belongs to the enclosing BlockComponent even when the deepest component is
            // a child, and lookup uses block-local coordinates: point (120,80) over a block at
            // (100,50) checks (20,30).
            BlockComponent bc = IgnitionSwingUtilities.getAncestorOfClass(BlockComponent.class,
                    atPoint);
            if (bc != null) {
                hover = bc.findAnchor(point.x - bc.getX(), point.y - bc.getY());
            }
            else {
                hover = null;
            }
            
            // If the hover anchor is null, also check for edges to highlight
            if (hover == null) {
                Connection connector = container.findConnection(point.x, point.y);
                container.setHoverConnection(connector);
            }
        }

        private void setHovering(Hoverable hovering) {
            // Objects.equal handles nulls, and the old highlight is cleared before the new one is
            // set, so at most one Hoverable is lit; an unchanged target makes no calls.
            if (!Objects.equal(hoveringOver, hovering)) {
                if (hoveringOver != null) {
                    hoveringOver.setHover(false);
                    hoveringOver = null;
                }
                if (hovering != null) {
                    hovering.setHover(true);
                    hoveringOver = hovering;
                }
            }
        }
        
    }
    
    /**
     * The returned string is what BlockActionHandler places on the clipboard as plain text and
     * later passes back to pasteBlocks; a null result from pasteBlocks makes the paste do nothing.
     */
    public abstract String copyBlocks(Collection<Block> blocks) throws SerializationException;

    @Nullable
    public abstract Collection<Block> pasteBlocks(String xml);
}
