/*
 * Keeps the two end points of a linear gradient and hands them, with the stops, cycle method and
 * color space held by the base class, to LinearGradientPaintContext each time a context is made.
 * The points are copied on the way in and on the way out, so changing a caller's point afterwards
 * does not move the gradient.
 */
package com.garvozo.ignition.client.util.gui.paints;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * A linear gradient between two fixed points in user space with several color stops.
 */
public final class LinearGradientPaint extends MultipleGradientPaint {

    private final Point2D start;
    private final Point2D end;

    public LinearGradientPaint(Point2D start, Point2D end, float[] fractions, Color[] colors) {
        // Defaults to NO_CYCLE, then SRGB and an identity gradient transform.
        this(start, end, fractions, colors, CycleMethod.NO_CYCLE);
    }

    public LinearGradientPaint(Point2D start, Point2D end, float[] fractions, Color[] colors, CycleMethod cycleMethod) {
        this(start, end, fractions, colors, cycleMethod, ColorSpaceType.SRGB, new AffineTransform());
    }

    public LinearGradientPaint(Point2D start, Point2D end, float[] fractions, Color[] colors,
                               CycleMethod cycleMethod, ColorSpaceType colorSpace, AffineTransform gradientTransform) {
        // The base constructor runs first, so bad fractions or colors throw before the end points
        // are checked.
        super(fractions, colors, cycleMethod, colorSpace, gradientTransform);
        if (start == null || end == null) {
            throw new NullPointerException("Start and end points must be non-null");
        }
        // Point2D.equals compares coordinates, so distinct objects at the same spot are rejected
        // too.
        if (start.equals(end)) {
            throw new IllegalArgumentException("Start point cannot equal endpoint");
        }
        this.start = new Point2D.Double(start.getX(), start.getY());
        this.end = new Point2D.Double(end.getX(), end.getY());
    }

    public Point2D getStartPoint() {
        return new Point2D.Double(start.getX(), start.getY());
    }

    public Point2D getEndPoint() {
        return new Point2D.Double(end.getX(), end.getY());
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform transform, RenderingHints hints) {
        // Copied because concatenate changes the transform in place. The gradient transform
        // applies first, then the device transform. With a gradient scale of 2 in x and a device
        // shift of 10, user x 5 maps to 20.
        AffineTransform t = new AffineTransform(transform);
        t.concatenate(gradientTransform);
        return new LinearGradientPaintContext(this, cm, deviceBounds, userBounds, t, hints,
            start, end, fractions, colors, cycleMethod, colorSpace);
    }
}
