package com.garvozo.ignition.client.util.gui.paints;

import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Indicates that a {@link Paint} can be rotated by some angle.
 */
public interface RotatablePaint extends Paint {

	/**
	 * Points laid out relative to r1 are rotated about the anchor and then stored relative to r2.
	 */
	void rotatePaint(double angle, Point2D anchor, Rectangle2D r1, Rectangle2D r2);
}
