package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays every visible child over the whole inside of the container (inside its insets), one on top
 * of the other, e.g. a workspace with a filler or an overlay behind it. The preferred and minimum
 * sizes are the largest of the children's.
 */
public class FillingLayout implements LayoutManager {

    /**
     * The layout keeps no bookkeeping; it reads the parent's components each time.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    private Dimension size(Container parent, boolean preferred) {
        // The tree lock keeps the child list and sizes from changing while they are read.
        synchronized (parent.getTreeLock()) {
            int w = 0;
            int h = 0;
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    // Invisible children are ignored; with none, the size is just the insets.
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    w = Math.max(w, d.width);
                    h = Math.max(h, d.height);
                }
            }
            Insets in = parent.getInsets();
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            // Clamped at 0 when the insets exceed the container's size.
            int w = Math.max(0, parent.getWidth() - in.left - in.right);
            int h = Math.max(0, parent.getHeight() - in.top - in.bottom);
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    // Every visible child gets the same bounds. Swing paints the lower component
                    // index on top, so the add order decides what covers what.
                    c.setBounds(in.left, in.top, w, h);
                }
            }
        }
    }
}
