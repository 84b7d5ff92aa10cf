package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;

/**
 * A MouseAdapter (mouse, motion and wheel listener in one) that can install itself on a
 * component for all three kinds of events at once.
 */
public class MouseAdapterEx extends MouseAdapter {

    /**
     * Adds this adapter to the component as mouse, mouse motion and mouse wheel listener.
     */
    public void install(Component c) {
        // AWT keeps duplicate listeners, so installing twice delivers each event twice.
        c.addMouseListener(this);
        c.addMouseMotionListener(this);
        c.addMouseWheelListener(this);
    }

    /**
     * Removes this adapter from the component again.
     */
    public void uninstall(Component c) {
        // Each call removes one registration of each kind.
        c.removeMouseListener(this);
        c.removeMouseMotionListener(this);
        c.removeMouseWheelListener(this);
    }
}
