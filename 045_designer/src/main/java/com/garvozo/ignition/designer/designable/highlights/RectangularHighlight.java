/*
 * Outlines a rectangle with one stroke pass and no fill, using the inherited defaults. When the
 * zoomed flag is set, the rectangle is scaled by the panel's zoom before drawing. Subclasses can
 * supply the rectangle by overriding getRectangle instead of passing one in.
 */
package com.garvozo.ignition.designer.designable.highlights;

import com.google.common.base.Optional;
import com.garvozo.ignition.designer.designable.DesignPanel;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public class RectangularHighlight extends AbstractMultipassHighlight implements IHighlight {

    protected Rectangle2D rectangle;
    protected boolean zoomed;

    /**
     * The rectangle may be null when a subclass overrides getRectangle to produce its own.
     */
    public RectangularHighlight(Rectangle2D rectangle, boolean zoomed, Color strokeColor, Stroke stroke) {
        this.rectangle = rectangle;
        this.zoomed = zoomed;
        this.strokeColor = strokeColor;
        this.stroke = stroke;
    }

    public boolean isZoomed() {
        return zoomed;
    }

    public Rectangle2D getRectangle() {
        return rectangle;
    }

    public void setRectangle(Rectangle2D r2d) {
        rectangle = r2d;
    }

    @Override
    protected final Shape getShape(DesignPanel p) {
        // Calls the overridable getRectangle rather than reading the field, so subclasses that
        // compute their bounds are still drawn correctly.
        return isZoomed() ? p.zoom(getRectangle()) : getRectangle();
    }

    public Optional<String> getTooltip() {
        return Optional.absent();
    }

}
