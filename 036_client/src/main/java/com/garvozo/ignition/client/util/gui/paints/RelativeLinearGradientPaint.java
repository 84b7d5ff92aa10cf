/*
 * Paints a linear gradient whose start and end points are stored as fractions of a rectangle's
 * width and height. The fractions become real coordinates only when createContext runs.
 * beforePaint records the shape rectangle that createContext prefers over the user bounds it is
 * handed. rotatePaint rewrites the stored fractions in place, which also changes the points
 * returned by getStartPoint and getEndPoint.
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
 * Linear gradient that is relative to the size of the shape being painted.
 */
public final class RelativeLinearGradientPaint
	extends MultipleGradientPaint
	implements RelativePaint, RotatablePaint
{
	/**
	 * Relative coordinates: 0 is the rectangle's left or top edge and 1 its right or bottom edge,
	 * and values outside 0..1 place the point beyond the rectangle.
	 */
	private final Point2D start;
	private final Point2D end;

	Rectangle2D shapeSize;

	public RelativeLinearGradientPaint(Point2D start, Point2D end,
	                                   float[] fractions, Color[] colors,
	                                   CycleMethod cycleMethod)
	{
		this(start, end, fractions, colors, cycleMethod,
		     MultipleGradientPaint.ColorSpaceType.SRGB,
		     new AffineTransform());
	}

	public RelativeLinearGradientPaint(Point2D start, Point2D end,
	                                   float[] fractions, Color[] colors,
	                                   CycleMethod cycleMethod,
	                                   ColorSpaceType colorSpace,
	                                   AffineTransform gradientTransform)
	{
		super(fractions, colors, cycleMethod, colorSpace, gradientTransform);
		if (start == null || end == null) {
			throw new NullPointerException(
					"Start and end points must be non-null");
		}
		if (start.equals(end)) {
			throw new IllegalArgumentException(
					"Start point cannot equal endpoint");
		}

		// Copied, so rotatePaint's in-place edits never reach the caller's points.
		this.start = new Point2D.Double(start.getX(), start.getY());
		this.end = new Point2D.Double(end.getX(), end.getY());
	}

	public void beforePaint(Rectangle2D shapeSize) {
		this.shapeSize = shapeSize;
	}

	public PaintContext createContext(ColorModel cm,
	                                  Rectangle deviceBounds,
	                                  Rectangle2D userBounds,
	                                  AffineTransform transform,
	                                  RenderingHints hints)
	{
		// Copied before concatenating so the caller's transform is left unchanged.
		transform = new AffineTransform(transform);
		transform.concatenate(gradientTransform);

		// shapeSize stays set after painting, so the last rectangle given to beforePaint keeps
		// being used; until beforePaint is called, the user bounds apply.
		Rectangle2D rect = (shapeSize != null) ? shapeSize : userBounds;

		// Scale by shape size
		Point2D actualStart = new Point2D.Double(
				rect.getX() + (start.getX() * rect.getWidth()),
				rect.getY() + (start.getY() * rect.getHeight()));
		// Example: rect (10, 20, 100, 50) with start (0, 0) and end (1, 0.5) gives actualStart
		// (10, 20) and actualEnd (110, 45).
		Point2D actualEnd = new Point2D.Double(
				rect.getX() + (end.getX() * rect.getWidth()),
				rect.getY() + (end.getY() * rect.getHeight()));

		return new LinearGradientPaintContext(this, cm,
		                                      deviceBounds, userBounds,
		                                      transform, hints,
		                                      actualStart, actualEnd,
		                                      fractions, colors,
		                                      cycleMethod, colorSpace);
	}

	/**
	 * Shared by every instance and reused on each call; the four slots hold start x, start y, end
	 * x and end y.
	 */
	private static AffineTransform tx = new AffineTransform();
	private static double[] txC = new double[] {0, 0, 0, 0};

	@Override
	public void rotatePaint(double angle, Point2D anchor, Rectangle2D r1, Rectangle2D r2) {
		txC[0] = r1.getX() + (start.getX() * r1.getWidth());
		txC[1] = r1.getY() + (start.getY() * r1.getHeight());
		txC[2] = r1.getX() + (end.getX() * r1.getWidth());
		txC[3] = r1.getY() + (end.getY() * r1.getHeight());
		tx.setToRotation(angle, anchor.getX(), anchor.getY());
		tx.transform(txC, 0, txC, 0, 2);
		// Dividing by r2's size re-expresses the rotated points relative to r2: with r1 = r2 = (0,
		// 0, 100, 100), start (0, 0.5) projects to (0, 50), rotates by pi/2 about (50, 50) to (50,
		// 0) and is stored as (0.5, 0).
		start.setLocation((txC[0] - r2.getX()) / r2.getWidth(),
		                  (txC[1] - r2.getY()) / r2.getHeight());
		end.setLocation((txC[2] - r2.getX()) / r2.getWidth(),
		                (txC[3] - r2.getY()) / r2.getHeight());
	}

	public Point2D getStartPoint() {
		return start;
	}

	public Point2D getEndPoint() {
		return end;
	}
}
