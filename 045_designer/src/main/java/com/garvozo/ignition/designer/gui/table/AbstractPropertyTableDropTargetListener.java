/*
 * Gives subclasses a drag-and-drop target for a property table that only takes one data flavor and
 * only drops onto property rows, never category rows. While a drag moves over the table,
 * handleDrag accepts or rejects it row by row and draws a yellow outline straight onto the table's
 * graphics. The fields highlightRect and highlightRectMargin remember the last outline so it can
 * be erased by repainting that area. On drop, the row's Property and the Transferable go to the
 * subclass's importData, and its boolean result completes the drop.
 */
package com.garvozo.ignition.designer.gui.table;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

public abstract class AbstractPropertyTableDropTargetListener implements DropTargetListener {
    Stroke stroke = new BasicStroke(2.0F);
    PropertyTable table;

    public AbstractPropertyTableDropTargetListener(PropertyTable table) {
        this.table = table;
    }

    /**
     * Subclasses may override this to change the outline color drawn by handleDrag.
     */
    protected Color getHighlightColor() {
        return Color.YELLOW;
    }

    protected abstract DataFlavor getExpectedDataFlavor();

    /**
     * Only the drag and drop event types carry data flavors, so any other DropTargetEvent, such as
     * the one passed to dragExit, counts as unsupported.
     */
    protected boolean isDataFlavorSupported(DropTargetEvent event) {
        if (event instanceof DropTargetDropEvent) {
            return ((DropTargetDropEvent) event).isDataFlavorSupported(getExpectedDataFlavor());
        } else if (event instanceof DropTargetDragEvent) {
            return ((DropTargetDragEvent) event).isDataFlavorSupported(getExpectedDataFlavor());
        } else {
            return false;
        }
    }


    public void dragEnter(DropTargetDragEvent dtde) {
        // Ends any active cell edit before the drag is handled, committing it if the editor allows
        // and discarding it otherwise.
        if (table.isEditing()) {
            if (!table.getCellEditor().stopCellEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
        }

        handleDrag(dtde);
    }

    public void dragExit(DropTargetEvent dte) {
        clearHighlight();
    }


    private Rectangle highlightRect = null;
    private Rectangle highlightRectMargin;

    public void dragOver(DropTargetDragEvent dtde) {
        handleDrag(dtde);
    }

    /**
     * Called on both enter and every move, so a rejection here also clears an outline left from a
     * previous row.
     */
    private void handleDrag(DropTargetDragEvent dtde) {
        if (!isDataFlavorSupported(dtde)) {
            dtde.rejectDrag();
            return;
        }
        PropertyTableModel model = table.getPropertyTableModel();

        //get current location of drag
        int row = table.rowAtPoint(dtde.getLocation());
        if (row != -1) {
            if (model.isCategoryRow(row)) {
                clearHighlight();
                dtde.rejectDrag();
            } else {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);

                //highlight target row
                Rectangle rect0 = table.getCellRect(row, 0, true);
                Rectangle rect1 = table.getCellRect(row, 1, true);
                // Stretches the column-0 cell to the right edge of column 1, e.g. x=0 with column
                // 1 at x=100 and width 150 gives width 250; the next two lines then shift and
                // shrink it to x=1 and width 248.
                rect0.width = (rect1.x + rect1.width - rect0.x);
                rect0.x++;
                rect0.width -= 2;
                //remove old highlight and prepare for new highlight
                if (highlightRect != null) {
                    if (!rect0.equals(highlightRect)) {
                        // The outline is painted outside the table's normal painting, so
                        // repainting the margin area around the old outline is the only way to
                        // erase it.
                        table.paintImmediately(highlightRectMargin);
                    }
                }
                // Repeated dragOver events on the same row skip the redraw, since the outline is
                // already there.
                if (highlightRect == null || !rect0.equals(highlightRect)) {

                    Graphics2D g = (Graphics2D) table.getGraphics();
                    g.setColor(getHighlightColor());
                    g.setStroke(stroke);
                    g.drawRect(rect0.x, rect0.y, rect0.width, rect0.height);
                    g.dispose();

                }
                highlightRect = rect0;
                highlightRectMargin = new Rectangle(rect0);
                // The margin pads the outline for the 2-pixel stroke: for y=20 and height=16 it
                // becomes y=16 and height=21, so it covers rows 16 to 37, and it is clamped at 0
                // near the top.
                highlightRectMargin.y = Math.max(0, highlightRect.y - 4);
                highlightRectMargin.height += 5;
            }
        } else {
            dtde.rejectDrag();
            clearHighlight();
        }
    }

    private void clearHighlight() {
        if (highlightRect != null) {
            table.paintImmediately(highlightRectMargin);
            highlightRect = null;
            highlightRectMargin = null;
        }
    }

    public void drop(DropTargetDropEvent dtde) {
        clearHighlight();
        // An unsupported flavor is rejected and the drop is also reported as failed.
        if (!isDataFlavorSupported(dtde)) {
            dtde.rejectDrop();
            dtde.dropComplete(false);
            return;
        }

        PropertyTableModel model = table.getPropertyTableModel();
        //get current location of drop
        int row = table.rowAtPoint(dtde.getLocation());
        if (row != -1) {
            if (model.isCategoryRow(row)) {
                clearHighlight();
                dtde.rejectDrop();
                dtde.dropComplete(false);
            } else {
                // The drop is accepted before the data is read, and importData's result then
                // decides whether dropComplete reports success.
                dtde.acceptDrop(DnDConstants.ACTION_LINK);
                Transferable transferable = dtde.getTransferable();
                Property property = model.getPropertyAt(row);
                if (property != null) {
                    boolean success = importData(property, row, transferable, dtde);
                    dtde.dropComplete(success);
                } else {
                    dtde.dropComplete(false);
                }
            }
        }
    }

    /**
     * Subclasses read the expected flavor from the Transferable and apply it to the property;
     * returning false marks the drop as failed.
     */
    protected abstract boolean importData(Property property, int row, Transferable transferable, DropTargetDropEvent dtde);

    /**
     * Action changes are ignored here, because the next dragOver runs handleDrag again.
     */
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

}
