package com.garvozo.ignition.common.gui.border;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.EtchedBorder;

/**
 * An {@link EtchedBorder} drawn only on some sides of a component, e.g. a single line above a row
 * of buttons. The sides are given either as flags or as a mask of {@link #NORTH}, {@link #SOUTH},
 * {@link #EAST} and {@link #WEST}.
 */
public class PartialEtchedBorder extends EtchedBorder {

    private static final long serialVersionUID = 1L;

    public static final int NORTH = 1;
    public static final int SOUTH = 2;
    public static final int EAST = 4;
    public static final int WEST = 8;
    /**
     * ALL is 15. Any combination of the four bits is a valid mask, and 0 draws nothing.
     */
    public static final int ALL = NORTH | SOUTH | EAST | WEST;

    private final int sides;

    /**
     * An etched line on all four sides.
     */
    public PartialEtchedBorder() {
        this(ALL);
    }

    /**
     * @param sides a mask of {@link #NORTH}, {@link #SOUTH}, {@link #EAST} and {@link #WEST}
     */
    public PartialEtchedBorder(int sides) {
        super(LOWERED);
        this.sides = sides;
    }

    public PartialEtchedBorder(boolean top, boolean left, boolean bottom, boolean right) {
        // The arguments run top, left, bottom, right, which differs from the N, S, E, W order of
        // the constants.
        this((top ? NORTH : 0) | (left ? WEST : 0) | (bottom ? SOUTH : 0) | (right ? EAST : 0));
    }

    public int getSides() {
        return sides;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Working on a copy keeps the translation and colors off the caller's Graphics.
        Graphics g2 = g.create();
        try {
            g2.translate(x, y);
            int w = width - 1;
            int h = height - 1;
            // The lowered groove: a shadow line with a highlight line just inside it.
            g2.setColor(getShadowColor(c));
            // The shadow at 0..w-1 and the highlight at 1..w form a two-pixel groove, with the
            // highlight one pixel right and below.
            drawSides(g2, 0, 0, w - 1, h - 1);
            g2.setColor(getHighlightColor(c));
            drawSides(g2, 1, 1, w, h);
        } finally {
            g2.dispose();
        }
    }

    private void drawSides(Graphics g, int x0, int y0, int x1, int y1) {
        if ((sides & NORTH) != 0) {
            g.drawLine(x0, y0, x1, y0);
        }
        if ((sides & SOUTH) != 0) {
            g.drawLine(x0, y1, x1, y1);
        }
        if ((sides & WEST) != 0) {
            g.drawLine(x0, y0, x0, y1);
        }
        if ((sides & EAST) != 0) {
            g.drawLine(x1, y0, x1, y1);
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Each drawn side needs two pixels for its two lines; undrawn sides reserve none.
        insets.top = (sides & NORTH) != 0 ? 2 : 0;
        insets.bottom = (sides & SOUTH) != 0 ? 2 : 0;
        insets.left = (sides & WEST) != 0 ? 2 : 0;
        insets.right = (sides & EAST) != 0 ? 2 : 0;
        return insets;
    }
}
