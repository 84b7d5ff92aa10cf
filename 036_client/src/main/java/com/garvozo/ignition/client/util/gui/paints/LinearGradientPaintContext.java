package com.garvozo.ignition.client.util.gui.paints;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

/**
 * The paint context of a linear gradient between two points (in user space, mapped to device space
 * by the transform). Rasters come from the JDK's linear gradient context.
 */
final class LinearGradientPaintContext implements PaintContext {

    private final PaintContext delegate;

    LinearGradientPaintContext(MultipleGradientPaint paint, ColorModel cm,
                               Rectangle deviceBounds, Rectangle2D userBounds,
                               AffineTransform transform, RenderingHints hints,
                               Point2D start, Point2D end,
                               float[] fractions, Color[] colors,
                               MultipleGradientPaint.CycleMethod cycleMethod,
                               MultipleGradientPaint.ColorSpaceType colorSpace) {
        Point2D e = end;
        // java.awt.LinearGradientPaint rejects equal start and end points. Nudging the end by 1e-6
        // in x gives it a direction it will accept.
        if (start.equals(end)) {
            // a gradient needs a direction; a degenerate one shows its last color
            e = new Point2D.Double(end.getX() + 1e-6, end.getY());
        }
        // This gradient's own transform is the identity, because the transform passed in already
        // holds the whole user-to-device mapping. Adding another transform here would apply it
        // twice.
        java.awt.LinearGradientPaint awt = new java.awt.LinearGradientPaint(start, e, fractions, colors,
            MultipleGradientPaint.toAwt(cycleMethod), MultipleGradientPaint.toAwt(colorSpace), new AffineTransform());
        delegate = awt.createContext(cm, deviceBounds, userBounds, transform, hints);
    }

    @Override
    public void dispose() {
        // Disposing passes to the JDK context that produced the rasters.
        delegate.dispose();
    }

    @Override
    public ColorModel getColorModel() {
        return delegate.getColorModel();
    }

    @Override
    public Raster getRaster(int x, int y, int w, int h) {
        return delegate.getRaster(x, y, w, h);
    }
}
