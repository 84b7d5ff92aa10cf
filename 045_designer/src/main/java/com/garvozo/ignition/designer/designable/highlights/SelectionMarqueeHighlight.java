/*
 * Outline for a drag-selection marquee whose rectangle is already in panel coordinates, so it is
 * never zoomed.
 */
package com.garvozo.ignition.designer.designable.highlights;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Stroke;

public class SelectionMarqueeHighlight extends RectangularHighlight {

    public SelectionMarqueeHighlight(Rectangle rectangle, Color strokeColor, Stroke stroke) {
        super(rectangle, false, strokeColor, stroke);
    }
}
