package com.garvozo.ignition.client.util.gui;

/**
 * Like {@link java.awt.Insets} but with double precision: four edges that can be moved one at a
 * time, for instance the edges of a rectangle being resized (see
 * {@link DrawingUtilities#insets2D} and {@link DrawingUtilities#rectangle}).
 */
public class Insets2D {
    /**
     * No order is kept between opposite edges. Top may pass bottom, and DrawingUtilities.rectangle
     * puts them in order.
     */
    public double top;
    public double left;
    public double bottom;
    public double right;

    public Insets2D(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
