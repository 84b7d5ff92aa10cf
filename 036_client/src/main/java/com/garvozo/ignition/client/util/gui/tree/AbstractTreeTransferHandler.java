/*
 * Installs itself as the transfer handler of an autoscrolling tree and, if asked, as its drop
 * target. While a drag hovers, it autoscrolls the tree, springs open a non-leaf folder after one
 * second over the same row, and accepts or rejects each event through the subclass's
 * canPerformAction. A drop is handed to executeDrop. Cut and copy build a transferable from the
 * current selection through createTransferableForCutCopy. Highlight drawing keeps the painted area
 * in rect so that clearHighlight can repaint exactly that area.
 */
package com.garvozo.ignition.client.util.gui.tree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/*
 * Handles highlighting drop targets, spring-loaded folders,
 * autoscroll during drag over, and cut/copy to the Clipboard.
 */

public abstract class AbstractTreeTransferHandler extends TransferHandler implements DropTargetListener {

    protected AutoscrollingJTree tree;
    private Timer folderOpenTimer;
    private TreePath hoverFolder;
    protected Rectangle rect;
    protected TreePath lastHighlight;
    /**
     * A 2-pixel stroke; drawHighlight pads its saved rectangle by one pixel per side to cover it.
     */
    protected Stroke highlightStroke = new BasicStroke(2.0f);

    // If beADropTarget is false, no DropTarget is installed on the tree here.
    protected AbstractTreeTransferHandler(AutoscrollingJTree tree, int dragActions, boolean beADropTarget) {

        this.tree = tree;

        // The DropTarget registers this handler as its listener on construction, so no reference
        // to it needs to be kept.
        if (beADropTarget)
            new DropTarget(tree, dragActions, this);

        tree.setTransferHandler(this);

        // A timer setup to spring open folders after hovering.
        folderOpenTimer = new Timer(1000, onFolderOpenTimer);
        // The timer does not repeat, so each start fires once, 1000 ms later.
        folderOpenTimer.setInitialDelay(1000);
        folderOpenTimer.setRepeats(false);
    }

    protected void drawHighlight(TreePath path) {
        // Paths are compared by reference, so only a different TreePath object clears and redraws
        // the highlight.
        if (path != lastHighlight) {
            clearHighlight();
            lastHighlight = path;
            rect = tree.getPathBounds(path);
            rect.width += 3;
            // Paints straight onto the component outside the normal paint cycle, so the next
            // repaint of that area erases the highlight.
            Graphics2D g = (Graphics2D) tree.getGraphics();
            g.setColor(Color.YELLOW);
            g.setStroke(this.highlightStroke);
            g.drawRect(rect.x, rect.y, rect.width, rect.height);
            g.dispose();
            // Grows the saved area one pixel on each side so repainting it covers the whole
            // stroke. For bounds of 100x20 at (10,5), the drawn box is 103x20 and the saved rect
            // is 105x22 at (9,4).
            rect.x--;
            rect.y--;
            rect.width += 2;
            rect.height += 2;
        }
    }

    protected void clearHighlight() {
        if (rect != null) {
            // Repaints the saved area synchronously, which erases the highlight. A null rect means
            // nothing is currently drawn.
            tree.paintImmediately(rect);
            lastHighlight = null;
            rect = null;
        }
    }

    private final ActionListener onFolderOpenTimer = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            // hoverFolder is null if the drag moved off or ended first. Clearing it after
            // expanding means one hover expands the folder only once.
            if (hoverFolder != null) {
                tree.expandPath(hoverFolder);
                hoverFolder = null;
            }
        }
    };

    /**
     * Clearing the target first makes any fire already queued do nothing.
     */
    private void stopFolderOpenTimer() {
        hoverFolder = null;
        if (folderOpenTimer.isRunning())
            folderOpenTimer.stop();
    }

    ///////////////////////////////////////////////////////////////////////////
    //   Implement DropTargetListener
    ///////////////////////////////////////////////////////////////////////////

    public void dragEnter(DropTargetDragEvent dtde) {
        Point pt = dtde.getLocation();
        int action = dtde.getDropAction();
        // Entering only decides acceptance; autoscroll and the spring-open timer start in
        // dragOver.
        if (canPerformAction(tree, dtde.getCurrentDataFlavorsAsList(), action, pt, pathFor(pt)))
            dtde.acceptDrag(action);
        else
            dtde.rejectDrag();
    }

    public void dragExit(DropTargetEvent dte) {
        stopFolderOpenTimer();
        clearHighlight();
    }

    public void dragOver(DropTargetDragEvent dtde) {
        Point pt = dtde.getLocation();
        int action = dtde.getDropAction();
        tree.autoscroll(pt);
        // Spring folders
        TreePath hover = pathFor(pt);
        // The timer restarts only when the hovered path changes, so staying on one folder row lets
        // the one-second delay finish and expand it.
        if (hover != hoverFolder) {
            // Empty space and leaf rows cancel any pending spring-open, because leaves have
            // nothing to expand.
            if (hover == null || tree.getModel().isLeaf(hover.getLastPathComponent())) {
                stopFolderOpenTimer();
            } else {
                // Stopping before start makes the new folder get a full one-second delay.
                if (folderOpenTimer.isRunning())
                    folderOpenTimer.stop();
                hoverFolder = hover;
                folderOpenTimer.start();
            }
        }
        if (canPerformAction(tree, dtde.getCurrentDataFlavorsAsList(), action, pt, hover))
            dtde.acceptDrag(action);
        else
            dtde.rejectDrag();
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        Point pt = dtde.getLocation();
        int action = dtde.getDropAction();
        if (canPerformAction(tree, dtde.getCurrentDataFlavorsAsList(), action, pt, pathFor(pt)))
            dtde.acceptDrag(action);
        else
            dtde.rejectDrag();
    }

    public void drop(DropTargetDropEvent dtde) {
        try {
            // Stops any pending spring-open so a folder does not expand after the drop.
            stopFolderOpenTimer();
            int action = dtde.getDropAction();
            Transferable transferable = dtde.getTransferable();
            Point pt = dtde.getLocation();
            if (canPerformAction(tree, dtde.getCurrentDataFlavorsAsList(), action, pt, pathFor(pt))) {
                TreePath pathTarget = pathFor(pt);
                // The drop is accepted only if executeDrop returns true; otherwise it falls
                // through to rejection.
                if (executeDrop(tree, transferable, pathTarget, action)) {
                    dtde.acceptDrop(action);
                    dtde.dropComplete(true);
                    return;
                }
            }
            dtde.rejectDrop();
            dtde.dropComplete(false);
        } catch (Exception e) {
            System.out.println(e);
            dtde.rejectDrop();
            dtde.dropComplete(false);
        }
    }

    protected TreePath pathFor(Point pt) {
        // JTree returns null when the point is not on a row, so drop targets and hover paths may
        // be null.
        return tree.getPathForLocation(pt.x, pt.y);
    }

    public int getSourceActions(JComponent c) {
        // Ignores the component and uses the tree's selection, which can be null when nothing is
        // selected.
        return getSourceActions(tree.getSelectionPaths());
    }

    /**
     * The remaining concrete methods support both cut/copy operations as well as drag-and-drop operations.
     *
     */
    protected abstract int getSourceActions(TreePath[] paths);

    protected Transferable createTransferable(JComponent c) {
        // Swing's drag gesture reaches this override, so it builds the drag variant.
        return createTransferable(c, true);
    }

    public Transferable createTransferable(JComponent c, boolean isForDrag) {
        TreePath[] paths = tree.getSelectionPaths();
        // An empty or null selection yields no transferable, which ends the export.
        if (paths == null || paths.length < 1)
            return null;
        else if (isForDrag)
            return createTransferableForDrag(paths);
        else
            return createTransferableForCutCopy(paths);
    }

    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
        // Masks the requested action with the allowed ones. For example, allowed COPY_OR_MOVE (3)
        // AND MOVE (2) gives 2, while COPY-only (1) AND MOVE (2) gives NONE, so nothing is
        // exported.
        int cbaction = getSourceActions(comp) & action;
        if (cbaction != NONE) {
            Transferable t = createTransferable(comp, false);
            if (t != null) {
                try {
                    clip.setContents(t, null);
                    this.exportDone(comp, t, cbaction);
                    return;
                } catch (IllegalStateException ise) {
                    // If the clipboard is unavailable, reports a NONE export before rethrowing.
                    exportDone(comp, t, NONE);
                    throw ise;
                }
            }
        }
        // Reached when the action masks to NONE or there is no selection, so exportDone still runs
        // once.
        exportDone(comp, null, NONE);
    }

    /**
     * Used when a DnD drag is initiated. Only applies to drag and drop and not cut/copy operations.
     */
    protected abstract boolean canStartDrag(TreePath[] paths);

    /**
     * Called when a drag begins. The exact behavior is up to the implementing class.
     * This will *NOT* be called when the user copies or cuts.
     * This only gets called when we're preparing to drag.
     */
    protected abstract Transferable createTransferableForDrag(TreePath[] selRows);

    /*
     * This creates a transferable to support cut / copy.
     */
    protected abstract Transferable createTransferableForCutCopy(TreePath[] paths);

    /**
     * Called when a drag is hovering over us to see if it should be allowed.
     */
    protected abstract boolean canPerformAction(AutoscrollingJTree jTree, List<DataFlavor> flavorList, int action, Point pt, TreePath path);

    /**
     * Called when a drop occurs, to handle the actual drop
     */
    protected abstract boolean executeDrop(AutoscrollingJTree jTree, Transferable transferable, TreePath pathTarget, int action);
}
