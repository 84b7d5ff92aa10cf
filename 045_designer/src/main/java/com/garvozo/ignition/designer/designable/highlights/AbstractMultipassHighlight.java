package com.garvozo.ignition.designer.designable.highlights;

import com.garvozo.ignition.designer.designable.DesignPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Base for highlights painted as a fill phase followed by a stroke phase, each made of passes. A
 * subclass sets the protected colour and stroke fields in setFillPass or setStrokePass, and the
 * getters read those fields back.
 */
public abstract class AbstractMultipassHighlight {

    /**
     * Dashes are 5 pixels on and 4 off with a phase of 0, so the pattern starts with a drawn dash
     * at the path's start.
     */
    public static final Stroke DASHED_LINE =
            new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{5, 4}, 0);
    public static final Stroke THICK_LINE = new BasicStroke(2);
    public static final Stroke THIN_LINE = new BasicStroke(1);

    /**
     * The color for the stroke drawn in the current pass
     */
    protected Color strokeColor;

    /**
     * The color for the fill drawn in the current pass
     */
    protected Color fillColor;

    /**
     * The stroke for the current pass
     */
    protected Stroke stroke;

    /**
     * Paints this item into the interaction layer of the provided design panel using
     * the provided graphics context. The graphics context is initially set to paint mode,
     * so the responsibility for setting paint mode must always lie with this method. In general,
     * this will be done after every pass that this item consists of.
     *
     * @param panel the design panel to which this item is being painted
     * @param g     the graphics context with which to paint
     */
    public void paint(DesignPanel panel, Graphics2D g) {
        // All fill passes run before any stroke pass, so an outline is never covered by a fill.
        // The default fill pass count is 0, so no fill is drawn unless a subclass raises it.
        for (int p = 0; p < getFillPassCount(); p++) {
            // Setting the pass must come before the getters are read, because the getters return
            // whatever the pass setter just stored.
            setFillPass(p);
            g.setColor(getFillColor());
            if (isFillXorMode()) {
                g.setXORMode(getFillXorColor());
            } else {
                g.setPaintMode();
            }
            // getShape is called once per pass, so a shape computed from live bounds is worked out
            // again on every pass.
            g.fill(getShape(panel));
        }

        for (int p = 0; p < getStrokePassCount(); p++) {
            setStrokePass(p);
            // The stroke is set only in the stroke loop; fills ignore it.
            g.setStroke(getStroke());
            g.setColor(getStrokeColor());
            if (isStrokeXorMode()) {
                g.setXORMode(getStrokeXorColor());
            } else {
                g.setPaintMode();
            }
            g.draw(getShape(panel));
        }

        // Paint mode is restored at the end, since a last pass in XOR mode would otherwise leave
        // the caller's context in XOR.
        g.setPaintMode();
    }

    /**
     * Returns the actual shape that is being painted by this item.
     *
     * @param panel the design panel to which this item is being painted
     * @return the shape that is being painted
     */
    protected abstract Shape getShape(DesignPanel panel);

    /** Gets the color to use in the current stroke pass */
    protected Color getStrokeColor() {
        return strokeColor;
    }

    /** Gets the XOR color to use in the current stroke pass, only used if the current pass isXorMode */
    protected Color getStrokeXorColor() {
        return Color.WHITE;
    }

    /** Gets the color to use in the current fill pass */
    protected Color getFillColor() {
        return fillColor;
    }

    /** Gets the XOR color to use in the current fill pass, only used if the current pass isXorMode */
    protected Color getFillXorColor() {
        return Color.WHITE;
    }

    /** Determines whether the current stroke pass should use paint mode or XOR mode */
    protected boolean isStrokeXorMode() {
        return false;
    }

    /** Determines whether the current fill pass should use paint mode or XOR mode */
    protected boolean isFillXorMode() {
        return false;
    }

    protected Stroke getStroke() {
        return stroke;
    }

    /**
     * Hook called with pass values from 0 to getStrokePassCount() - 1, before each stroke pass's
     * getters are read.
     */
    protected void setStrokePass(int pass) {}

    protected int getStrokePassCount() {
        return 1;
    }

    /*
     * The following dictate the number of fill passes
     * that need to be done...
     */

    protected void setFillPass(int pass) {}

    /**
     * A count of 0 skips the fill loop entirely.
     */
    protected int getFillPassCount() {
        return 0;
    }
}
