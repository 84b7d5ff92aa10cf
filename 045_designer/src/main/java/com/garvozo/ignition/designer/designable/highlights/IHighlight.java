package com.garvozo.ignition.designer.designable.highlights;

import com.google.common.base.Optional;
import com.garvozo.ignition.designer.designable.DesignPanel;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A shape drawn over a design panel's interaction layer, with bounds and an optional tooltip.
 */
public interface IHighlight {

    /**
     * Paints this item into the interaction layer of the provided design panel using
     * the provided graphics context. The graphics context is initially set to paint mode,
     * so the responsibility for setting paint mode must always lie with this method. In general,
     * this will be done after every pass that this item consists of.
     *
     * @param panel the design panel to which this item is being painted
     * @param g     the graphics context with which to paint
     */
    void paint(DesignPanel panel, Graphics2D g);

    /**
     * Whether or not the shape returned by {@link #getRectangle()} has been zoomed
     * from its actual size in order to fit the current zoom level.  Highlights that return
     * zoomed shapes must override {@link #getRectangle()} to return an acceptable value.
     *
     * @return true if the shape has been zoomed
     */
    boolean isZoomed();

    /** Retrieves the rectangle bounds of this highlight. In the case of a zoomed highlight this will be the rectangle that the shape would need to be painted into. */
    Rectangle2D getRectangle();

    /**
     * Absent means the highlight shows no tooltip.
     */
    Optional<String> getTooltip();
}
