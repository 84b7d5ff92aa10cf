package com.garvozo.ignition.client.icons;

import com.garvozo.ignition.common.util.LogUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.Collections;

import javax.swing.Icon;

import org.jspecify.annotations.Nullable;

public class VectorIcon implements Icon {

    private Shape shape;
    private int width, height;
    private Color color;
    private int offX = 0, offY = 0;

    public static VectorIcon fromPath(String path, int width, int height, double scale, Color color) {
        try {
            SvgPathReader reader = new SvgPathReader();
            SvgPath svgPath = reader.parse(path);
            Shape shape = SvgPath.toShape(Collections.singletonList(svgPath), scale);
            return new VectorIcon(shape, width, height, color);
        }
        catch (Exception ex) {
            LogUtil.getLogger("VectorIcon").warn("Unable to parse icon.", ex);
            // Falls back to a named icon from the shared set, so a bad path still yields an icon;
            // an unknown name there gives the not-found icon.
            return VectorIcons.get("error");
        }
    }

    public VectorIcon(Shape shape, int width, int height, @Nullable Color color) {
        setShape(shape);
        setSize(width, height);
        setColor(color);
    }

    @Override
    public void paintIcon(Component c, Graphics graphics, int x, int y) {
        Graphics2D g = (Graphics2D) graphics;

        // The previous antialiasing hint is saved and restored afterward, so the shared Graphics
        // is left as the caller passed it.
        Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.translate(x + offX, y + offY);
        // A null color falls back to the component foreground, so c must be non-null whenever no
        // color is set.
        g.setPaint(color != null ? color : c.getForeground());
        g.fill(shape);
        // The translation is undone by hand instead of working on a copy of the Graphics, so it
        // must mirror the translate above exactly.
        g.translate(-(x + offX), -(y + offY));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
    }

    public VectorIcon copy() {
        // The shape is shared with the copy, not duplicated; this is fine only because scale
        // replaces the shape rather than changing it.
        VectorIcon copy = new VectorIcon(shape, width, height, color);
        copy.setOffset(offX, offY);
        return copy;
    }

    public VectorIcon copy(Color color) {
        VectorIcon icon = copy();
        icon.setColor(color);
        return icon;
    }

    /**
     * SHALLOWLY mutate the size of this icon. If you need to mutate and _preserve_ the base icon as-is,
     * call {@link #copy()} first.
     */
    public VectorIcon scale(double scale) {
        // The cast assumes the shape is a Path2D; icons built by VectorIcons always hold one, but
        // a VectorIcon built from any other Shape throws ClassCastException here.
        shape = ((Path2D)shape).createTransformedShape(AffineTransform.getScaleInstance(scale, scale));
        // Rounding can drift from the shape's true scale: width 16 at scale 1.5 gives 24, but
        // width 15 gives 22.5, rounded to 23.
        width = (int) Math.round(width * scale);
        height = (int) Math.round(height * scale);
        return this;
    }

    /**
     * SHALLOWLY mutate the size of this icon. If you need to mutate and _preserve_ the base icon as-is,
     * call {@link #copy()} first.
     */
    public VectorIcon scaleToSize(int squareSize) {
        // Only the width sets the factor and height follows proportionally, so a 16x20 icon scaled
        // to 32 becomes 32x40, not square. A width of zero divides to infinity.
        return scale((double) squareSize / width);
    }

    /**
     * SHALLOWLY mutate the opacity of this icon. If you need to mutate and _preserve_ the base icon as-is,
     * call {@link #copy()} first.
     */
    public VectorIcon setOpacity(float opacity) {
        // A null color means "use the component foreground" at paint time, so there is no color to
        // fade and opacity is left unchanged.
        if(color != null) {
            float[] c = color.getRGBColorComponents(null);
            color = new Color(c[0], c[1], c[2], opacity);
        }
        return this;
    }

    /**
     * SHALLOWLY mutate the color of  this icon. If you need to mutate and _preserve_ the base icon as-is,
     * call {@link #copy()} first.
     */
    public VectorIcon setColor(Color color) {
        this.color = color;
        return this;
    }

    /**
     * SHALLOWLY mutate the offset of this icon. If you need to apply icon transformations and _preserve_ the base
     * icon as-is, call {@link #copy()} first.
     */
    public VectorIcon setOffset(int x, int y) {
        offX = x;
        offY = y;
        return this;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Return a transformed copy of this icon scaled to the target width and height.
     */
    public VectorIcon getScaledInstance(int squareSize) {
        // Same factor as scale(), but the result is a new icon and this one is left unchanged. The
        // offset is not carried over.
        double scale = (double) squareSize / width;
        Shape newShape = ((Path2D)shape).createTransformedShape(AffineTransform.getScaleInstance(scale, scale));
        int newWidth = (int)Math.round(width * scale);
        int newHeight = (int)Math.round(height * scale);

        return new VectorIcon(newShape, newWidth, newHeight, color);
    }

    Shape getShape() {
        return shape;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
