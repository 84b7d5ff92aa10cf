package com.garvozo.ignition.designer.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for working with the tables inside a component tree.
 */
public final class TableUtilities {

    private TableUtilities() {
    }

    /**
     * Every component below the given one, depth first (each child before its own children); the
     * given component itself is not included.
     */
    public static List<Component> getAllComponents(Container container) {
        // Recursion depth follows the nesting of the component tree.
        List<Component> all = new ArrayList<>();
        collect(container, all);
        return all;
    }

    private static void collect(Container container, List<Component> into) {
        for (Component child : container.getComponents()) {
            into.add(child);
            // Every Swing JComponent is a Container, so this descends into all of them, not only
            // panels. Example: a scroll pane yields the scroll pane, its viewport, then the table
            // inside.
            if (child instanceof Container c) {
                collect(c, into);
            }
        }
    }
}
