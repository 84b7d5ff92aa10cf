/*
 * Paints a one-pixel underline in a settable colour along a component's bottom edge, either as a
 * zigzag or as a 2-on, 2-off dashed line, and reserves bottom room for it through the insets. On a
 * JLabel with an icon, the line starts past the icon and its gap.
 */
package com.garvozo.ignition.designer.gui.border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.AbstractBorder;

/**
 * Underlines the text of a label (a tree or list cell, typically) with a dashed or a wavy line, the
 * way editors mark something overridden or in error. On a label, the line starts after the icon.
 */
public class UnderlineBorder extends AbstractBorder {

    /**
     * Any style other than WAVY is painted as dashed.
     */
    public static final int DASHED = 0;
    public static final int WAVY = 1;

    private final int style;
    /**
     * This is not final, so a change made through setColor shows at the next repaint.
     */
    private Color color;

    public UnderlineBorder(int style, Color color) {
        this.style = style;
        this.color = color;
    }

    public static UnderlineBorder dashed(Color color) {
        return new UnderlineBorder(DASHED, color);
    }

    public static UnderlineBorder wavy(Color color) {
        return new UnderlineBorder(WAVY, color);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // The stroke, colour and antialiasing are set on a copy so they stay out of the caller's
        // Graphics. The copy is disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(color);
            int left = x;
            if (c instanceof JLabel label) {
                Icon icon = label.getIcon();
                if (icon != null) {
                    left += icon.getIconWidth() + label.getIconTextGap();
                }
            }
            // Minus one makes these the last pixel column and row inside the area.
            int right = x + width - 1;
            int bottom = y + height - 1;
            if (style == WAVY) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setStroke(new BasicStroke(1f));
                Path2D path = new Path2D.Float();
                path.moveTo(left, bottom);
                boolean up = true;
                // The path takes 2-pixel steps that alternate between 2 above the bottom and the
                // bottom itself. With left 0 and right 7, the points are (0,b), (2,b-2), (4,b),
                // (6,b-2).
                for (int px = left + 2; px <= right; px += 2) {
                    path.lineTo(px, up ? bottom - 2 : bottom);
                    up = !up;
                }
                g2.draw(path);
            } else {
                g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f,
                    new float[]{2f, 2f}, 0f));
                g2.drawLine(left, bottom, right, bottom);
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.top = 0;
        insets.left = 0;
        insets.right = 0;
        // The zigzag needs 3 rows, its 2-pixel rise plus the base row; the dashed line needs 1.
        insets.bottom = style == WAVY ? 3 : 1;
        return insets;
    }
}
