package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

/**
 * Wraps an icon with empty space around it, so it lines up or keeps its distance from whatever
 * is drawn next to it. A null icon leaves only the space.
 */
public class SpacerIcon implements Icon {
    private final Icon icon;
    private final Insets margins;

    /**
     * @param margin pixels of space left and right of the icon
     */
    public SpacerIcon(Icon icon, int margin) {
        this(icon, new Insets(0, margin, 0, margin));
    }

    public SpacerIcon(Icon icon, Insets margins) {
        this.icon = icon;
        // Copied so that later changes to the caller's Insets do not move the icon.
        this.margins = (Insets) margins.clone();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon != null) {
            icon.paintIcon(c, g, x + margins.left, y + margins.top);
        }
    }

    @Override
    public int getIconWidth() {
        // Example: a margin of 4 around a 16 pixel icon gives a width of 24.
        return margins.left + (icon == null ? 0 : icon.getIconWidth()) + margins.right;
    }

    @Override
    public int getIconHeight() {
        return margins.top + (icon == null ? 0 : icon.getIconHeight()) + margins.bottom;
    }
}
