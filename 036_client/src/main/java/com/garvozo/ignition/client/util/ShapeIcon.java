package com.garvozo.ignition.client.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;

/**
 * An icon which can be created from any shape. Does not handle stroking a shape
 * at this time, so headsup.
 *
 */
public class ShapeIcon implements Icon {

    private final Shape shape;
    private final int width, height;
    private Color color;

    private int offX = 0, offY = 0;

    public ShapeIcon(Supplier<Shape> shapeGen, Color color, int width, int height) {
        shape = shapeGen.get();
        this.color = color;
        this.width = width;
        this.height = height;
    }

    public ShapeIcon(Shape shape, Color color, int width, int height) {
        this.shape = shape;
        this.color = color;
        this.width = width;
        this.height = height;
    }


    @Override
    public void paintIcon(Component c, Graphics graphics, int x, int y) {
        Graphics2D g = (Graphics2D) graphics;

        // The antialiasing hint and the translation are both restored afterwards, leaving the
        // caller's Graphics state as it was found.
        Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.translate(x + offX, y + offY);
        // A null color falls back to the component's foreground, which requires c to be non-null.
        g.setPaint(color != null ? color : c.getForeground());

        // Fills only; the outline is not stroked.
        g.fill(shape);

        g.translate(-(x + offX), -(y + offY));

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
    }

    public ShapeIcon setColor(Color color) {
        this.color = color;
        return this;
    }

    public ShapeIcon setOffset(int x, int y) {
        this.offX = x;
        this.offY = y;
        return this;
    }

    /**
     * This is done very poorly at the moment.
     * TODO: Future development should consider rewriting this class to store resolution-independent Vector data
     * about the Icon shape.
     */
    @Override
    public int getIconWidth() {
        // The offset counts into the reported size, e.g. a 16x16 icon with offset (2,3) reports 18
        // wide and 19 high.
        return width + offX;
    }

    /**
     * This is done very poorly at the moment.
     * TODO: Future development should consider rewriting this class to store resolution-independent Vector data
     * about the Icon shape.
     */
    @Override
    public int getIconHeight() {
        return height + offY;
    }

    public ShapeIcon createScaledInstance(double scale) {
        // Needs a Path2D shape or the cast throws. Sizes round to nearest, e.g. 15 at scale 1.25
        // gives 19. The color carries over; the offset does not, so the new icon starts at (0,0).
        Shape scaledShape = ((Path2D) shape).createTransformedShape(AffineTransform.getScaleInstance(scale, scale));
        return new ShapeIcon(
            scaledShape,
            color,
            (int) Math.round(width * scale),
            (int) Math.round(height * scale));
    }

    public static Path2D.Double fromSvgPolygon(String polygonPoints) {
        // Splits on tabs, spaces and commas, dropping empty tokens, so "0,0 10,0 10,10" yields
        // three points. A non-numeric token throws NumberFormatException.
        List<Double> points = Arrays.stream(StringUtils.split(polygonPoints, "\t ,")).map(Double::parseDouble)
            .collect(Collectors.toList());
        // Checked only with assertions enabled. Otherwise an odd count throws
        // IndexOutOfBoundsException at the last pair.
        assert points.size() % 2 == 0;
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < points.size(); i += 2) {
            double x = points.get(i), y = points.get(i + 1);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // Joins the last point back to the first, forming a closed polygon.
        path.closePath();
        return path;
    }
}
