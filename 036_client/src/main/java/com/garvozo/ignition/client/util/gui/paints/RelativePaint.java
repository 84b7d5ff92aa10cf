package com.garvozo.ignition.client.util.gui.paints;

import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * A Paint interface that is notified at paint-time so it knows the
 * size of the shape to be painted. This is useful for paints that have
 * absolute values that must be relative to the shape they are painted
 * on.
 *
 * NOTE: All paints in this package assume they will be applied to
 * 1 component and will not be used on 2 or more separate Graphics2D
 * objects at the same time.
 */
public interface RelativePaint extends Paint {

	/**
	 * Called immediately before paint. Gives the current
	 * Paint the semantic shape size in "user space".
	 */
	void beforePaint(Rectangle2D shapeSize);
}
