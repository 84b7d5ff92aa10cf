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
 * The paint context of a radial gradient around a center with a radius and a focus point (in user
 * space, mapped to device space by the transform). Rasters come from the JDK's radial gradient
 * context.
 */
final class RadialGradientPaintContext implements PaintContext {

    private final PaintContext delegate;

    RadialGradientPaintContext(MultipleGradientPaint paint, ColorModel cm,
                               Rectangle deviceBounds, Rectangle2D userBounds,
                               AffineTransform transform, RenderingHints hints,
                               float cx, float cy, float radius, float fx, float fy,
                               float[] fractions, Color[] colors,
                               MultipleGradientPaint.CycleMethod cycleMethod,
                               MultipleGradientPaint.ColorSpaceType colorSpace) {
        // java.awt.RadialGradientPaint rejects a radius that is not positive. A zero or negative
        // radius is raised to 1e-6 and drawn as a vanishingly small gradient. The identity
        // transform is used because the transform passed to createContext already holds the full
        // mapping.
        java.awt.RadialGradientPaint awt = new java.awt.RadialGradientPaint(
            new Point2D.Float(cx, cy), Math.max(radius, 1e-6f), new Point2D.Float(fx, fy),
            fractions, colors, MultipleGradientPaint.toAwt(cycleMethod), MultipleGradientPaint.toAwt(colorSpace),
            new AffineTransform());
        delegate = awt.createContext(cm, deviceBounds, userBounds, transform, hints);
    }

    @Override
    public void dispose() {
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
