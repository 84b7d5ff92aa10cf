/*
 * Paints a 16x16 spinner whose angle comes from the system clock, so it keeps no timer and moves
 * only when its component is repainted. The antialiasing hint and colour are restored after
 * drawing.
 */
package com.garvozo.ignition.client.util.gui.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Icon used inside a tree.  2 gray quarter-circle wedges that rotate over time.
 */
public class TreeLoadingIcon implements Icon {

    Color color = Color.GRAY;

    public int getIconHeight() {
        return 16;
    }

    public int getIconWidth() {
        return 16;
    }

    public void paintIcon(Component c, Graphics graphics, int x, int y) {
        Graphics2D g = (Graphics2D) graphics;

        Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Color oldColor = g.getColor();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        long ms = System.currentTimeMillis();
        // pct is the elapsed fraction of the current second. For example, ms ending in 345 gives
        // 0.345, so animationDegrees is round(0.655 × 360) = 236, and the second wedge starts at
        // (236 − 180) % 360 = 56.
        double pct = (double) (ms - ((ms / 1000) * 1000)) / 1000.0;

        int animationDegrees = (int) Math.round((1 - pct) * 360);

        g.setColor(color);
        g.fillArc(x, y, getIconWidth(), getIconHeight(), animationDegrees, 90);
        g.fillArc(x, y, getIconWidth(), getIconHeight(), (animationDegrees - 180) % 360, 90);

        g.setColor(oldColor);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
    }

}
