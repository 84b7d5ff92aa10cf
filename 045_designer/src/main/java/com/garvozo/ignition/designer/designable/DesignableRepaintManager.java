/*
 * Swing repaint manager for the designer that reroutes repaints of components inside a
 * DesignPanel. When the panel is zoomed, the dirty area is converted to panel coordinates and
 * scaled. In either case a copy of the area, padded by the selection control's insets, is
 * repainted on the panel's interaction layer. install sets this as the current manager once, on
 * the event dispatch thread, and every calculation also runs on that thread.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.util.ClientRepaintManager;

import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class DesignableRepaintManager extends ClientRepaintManager {
    /**
     * Client property key: a component whose value for it is Boolean.TRUE skips the DesignPanel
     * handling and is repainted the standard way.
     */
    public static final String ZOOM_INCOMPATIBLE = "zoom-incompatible";

    DesignableRepaintManager() {}

    /**
     * Scratch state reused on every call, which works only because all updates run on the dispatch
     * thread.
     */
    Rectangle dirtyRegion = new Rectangle();
    Insets paddingInsets = new Insets(15, 15, 15, 15);
    /**
     * The selection control and its raw insets from the previous call, used to keep the padding at
     * least as wide as last time for the same control.
     */
    ISelectionControl controls;
    Insets insets = new Insets(0, 0, 0, 0);
    private static final Object RMLOCK = new Object();
    /**
     * Static, so one manager is installed per JVM; the flag is never cleared, so later install
     * calls do nothing.
     */
    private static boolean RMINSTALLED = false;

    public static void install() {

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                synchronized(RMLOCK) {
                    if( !RMINSTALLED ) {
                        RMINSTALLED = true;
                        RepaintManager.setCurrentManager(new DesignableRepaintManager());
                    }
                }
            }
        });

    }

    @Override
    public void addDirtyRegion(final JComponent c, final int x, final int y, final int w, final int h) {
        // Calls from other threads are reposted to the dispatch thread with the same arguments,
        // since the shared scratch fields have no lock.
        if( !EventQueue.isDispatchThread() ) {
            EventQueue.invokeLater(() -> addDirtyRegion(c, x, y, w, h));
        }
        else {
            // Only the exact InteractionLayer class is excluded, so its subclasses still take the
            // DesignPanel path, as does any other component that has a DesignPanel ancestor.
            if (c.getClass() != InteractionLayer.class && !Boolean.TRUE.equals(c.getClientProperty(ZOOM_INCOMPATIBLE))) {
                final DesignPanel dp = (DesignPanel) SwingUtilities.getAncestorOfClass(DesignPanel.class, c);
                if (dp != null) {
                    addDirtyDesignPanelSubRegion(dp, c, x, y, w, h);
                    return;
                }
            }

            super.addDirtyRegion(c, x, y, w, h);
        }
    }

    private void addDirtyDesignPanelSubRegion(DesignPanel dp, JComponent c, int x, int y, int w, int h) {
        // Add the dirty region of the solution container that needs painting over top of the general DesignPanel
        // repaint.
        dirtyRegion.x = x;
        dirtyRegion.y = y;
        dirtyRegion.width = w;
        dirtyRegion.height = h;

        // At any zoom other than 100, the area is converted to DesignPanel coordinates, scaled by
        // dp.zoom and marked dirty on the panel instead of on c.
        if (dp.getZoom() != 100) {
            // If the DesignPanel happens to be zoomed, we can't just repaint the 'c' subregion.  We have to combine it
            // with the general DesignPanel region update.
            Rectangle region = SwingUtilities.convertRectangle(c, dirtyRegion, dp);
            region = dp.zoom(region);
            super.addDirtyRegion(dp, region.x, region.y, region.width, region.height);
        }
        else {
            super.addDirtyRegion(c, x, y, w, h);
        }

        final InteractionLayer il = dp.getInteractionLayer();
        final ISelectionControl controls = dp.getWorkspace().getSelectionControl();

        if (controls != null && controls.getInsets() != null) {
            final Insets i = controls.getInsets();
            // Each side is at least 15, and for the same control as last call it is also at least
            // last call's raw insets. For example, insets top 20 after a previous top 30 give 30,
            // while left 5 gives 15.
            int t = Math.max(15, i.top);
            int l = Math.max(15, i.left);
            int b = Math.max(15, i.bottom);
            int r = Math.max(15, i.right);

            if (this.controls == controls) {
                t = Math.max(t, insets.top);
                l = Math.max(l, insets.left);
                b = Math.max(b, insets.bottom);
                r = Math.max(r, insets.right);
            }

            paddingInsets.set(t, l, b, r);
            this.controls = controls;
            insets.set(i.top, i.left, i.bottom, i.right);
        }
        else {
            paddingInsets.set(15, 15, 15, 15);
            this.controls = null;
        }

        // Example: a 50-wide area at x 10 on the layer, with 15 padding per side, becomes x 0 (10
        // - 15, clamped) and width 80, capped at the layer's width.
        Rectangle region = SwingUtilities.convertRectangle(c, dirtyRegion, il);
        region.x = Math.max(0, region.x - paddingInsets.left);
        region.y = Math.max(0, region.y - paddingInsets.top);
        region.width = Math.min(il.getWidth(), region.width + paddingInsets.left + paddingInsets.right);
        region.height = Math.min(il.getHeight(), region.height + paddingInsets.top + paddingInsets.bottom);

        region = dp.zoom(region);
        il.repaint(region);
    }
}
