package com.garvozo.ignition.client.util;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * This repaint manager redirects repaints of children. If a container has the
 * COALESCE_CHILD_REPAINTS client property set, a child's dirty region is added
 * to the container instead, translated into the container's coordinates.
 */
public class ClientRepaintManager extends RepaintManager {

    /**
     * Identity key for the client property. The property must be exactly Boolean.TRUE to take
     * effect.
     */
    public static final Object COALESCE_CHILD_REPAINTS = new Object();

    private static final Object RMLOCK = new Object();
    private static boolean RMINSTALLED = false;
    
    /**
     * Installs a RepaintManager which adds dirty regions based on existing
     * repaint flags.
     */
    public static void install() {
        // On mobile clients the default repaint manager is left in place.
        if ("true".equals(System.getProperty("ignition.mobile"))) {
            System.out.println("Not installing client repaint manager: Mobile client detected.");
            return;
        }

        // install once, on the event dispatch thread
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The flag ensures only the first of several queued installs replaces the manager.
                synchronized (RMLOCK) {
                    if (!RMINSTALLED) {
                        RMINSTALLED = true;

                        RepaintManager.setCurrentManager(new ClientRepaintManager());
                    }
                }
            }
        });
    }

    /**
     * If the component's parent has the COALESCE flag set, adds the dirty region to the parent instead.
     *
     * @param c a Component that asked to be repainted
     * @param x the X coordinate of the dirty region.
     * @param y the Y coordinate of the dirty region.
     * @param w the width of the dirty region.
     * @param h the height of the dirty region.
     */
    @Override
    public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        Component parent = c.getParent();
        if (parent instanceof JComponent) {
            boolean coalesce = Boolean.TRUE.equals(((JComponent)parent).getClientProperty(COALESCE_CHILD_REPAINTS));

            if (coalesce) {
                // The call recurses, so with nested coalescing containers the region climbs to the
                // outermost one, translated by each child's offset.
                addDirtyRegion((JComponent)parent, c.getX() + x, c.getY() + y, w, h);
                return;
            }
        }
        super.addDirtyRegion(c, x, y, w, h);
    }
}
