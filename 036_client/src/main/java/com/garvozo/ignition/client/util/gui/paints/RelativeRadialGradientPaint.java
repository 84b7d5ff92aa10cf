/*
 * Paints an elliptical radial gradient whose center and two radius points are stored as fractions
 * of a rectangle's width and height. createContext takes the radii from the projected center and
 * radius points, and the tilt from where the height point sits relative to a point straight above
 * the center. It folds both into the gradient transform applied to a gradient of radius 1. The
 * radius and angle getters and setters work in the pixel space of the rectangle they are given and
 * write relative points back. All of them share one static rotation transform with rotatePaint.
 */
package com.garvozo.ignition.client.util.gui.paints;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Radial gradient that is relative to the size of the shape being painted.
 */
public final class RelativeRadialGradientPaint
	extends MultipleGradientPaint
	implements RelativePaint, RotatablePaint
{
	private Point2D center;
	private Point2D focus;
	/**
	 * These are points, not lengths: each radius is the distance from the center to one of them
	 * once all are projected into a rectangle.
	 */
	private Point2D radiusHeight;
	private Point2D radiusWidth;

	Rectangle2D shapeSize;

	public RelativeRadialGradientPaint(Point2D center, Point2D focus,
	                                   Point2D radiusWidth, Point2D radiusHeight,
	                                   float[] fractions, Color[] colors,
	                                   CycleMethod cycleMethod)
	{
		super(fractions, colors, cycleMethod,
		      ColorSpaceType.SRGB, new AffineTransform());
		if (center == null || focus == null) {
			throw new NullPointerException(
					"Center and focus points must be" +
							"non-null");
		}

		this.center = new Point2D.Double(center.getX(), center.getY());
		this.focus = new Point2D.Double(focus.getX(), focus.getY());
		// The radius points are kept as passed, not copied as center and focus are.
		this.radiusWidth = radiusWidth;
		this.radiusHeight = radiusHeight;
	}

	public void beforePaint(Rectangle2D shapeSize) {
		this.shapeSize = shapeSize;
	}

	// Project a point's relative x coordinate into the rectangle's space.
	private float projectX(Rectangle2D rect, Point2D pt) {
		return (float)(rect.getX() + (pt.getX() * rect.getWidth()));
	}

	// Project a point's relative y coordinate into the rectangle's space.
	private float projectY(Rectangle2D rect, Point2D pt) {
		return (float)(rect.getY() + (pt.getY() * rect.getHeight()));
	}

	// Get a new point that is the projection.
	private Point2D project(Rectangle2D rect, Point2D pt) {
		return new Point2D.Double(
				rect.getX() + (pt.getX() * rect.getWidth()),
				rect.getY() + (pt.getY() * rect.getHeight()));
	}

	// Get a new point that is "relativized" to the rectangle, sort of the
	// reverse of the projection.
	private Point2D relative(Rectangle2D rect, Point2D pt) {
		return new Point2D.Double(
				(pt.getX() - rect.getX()) / rect.getWidth(),
				(pt.getY() - rect.getY()) / rect.getHeight());
	}

	public PaintContext createContext(ColorModel cm,
	                                  Rectangle deviceBounds,
	                                  Rectangle2D userBounds,
	                                  AffineTransform transform,
	                                  RenderingHints hints)
	{
		// A null shapeSize means beforePaint has not been called, so the user bounds are used
		// instead.
		Rectangle2D rect = (shapeSize != null) ? shapeSize : userBounds;

		float cx = projectX(rect, center);   // center
		float cy = projectY(rect, center);
		float rwx = projectX(rect, radiusWidth);    // radiusWidth
		float rwy = projectY(rect, radiusWidth);
		float rhx = projectX(rect, radiusHeight);   // radiusHeight
		float rhy = projectY(rect, radiusHeight);

		// Example: rect (0, 0, 200, 100) with center (0.5, 0.5), width point (1, 0.5) and height
		// point (0.5, 0) projects to (100, 50), (200, 50) and (100, 0).
		float rw = DrawingUtilities.dist(cx, cy, rwx, rwy);  // width
		float rh = DrawingUtilities.dist(cx, cy, rhx, rhy);  // height
		// Reference point straight above the center at distance rh; the angle runs from it to the
		// real height point, so an untilted ellipse has its height point exactly here.
		float rix = cx;                                      // 0 degrees
		float riy = cy - rh;
		double angle = DrawingUtilities.angle(cx, cy,        // angle
		                                      rhx, rhy,
		                                      rix, riy);

		// Overwrites the inherited gradientTransform on every call. Applied right to left, it
		// moves the center to the origin, scales by rw and rh, rotates, and moves back, so a
		// circle of radius 1 about the center becomes the rotated ellipse.
		gradientTransform.setToTranslation(cx, cy);
		gradientTransform.rotate(angle);
		gradientTransform.scale(rw, rh);
		gradientTransform.translate(-cx, -cy);

		transform = new AffineTransform(transform);
		transform.concatenate(gradientTransform);

		// Because the ellipse shape lives in the transform, the context gets radius 1 and the
		// projected center as both center and focus.
		return new RadialGradientPaintContext(this, cm,
		                                      deviceBounds, userBounds,
		                                      transform, hints,
		                                      cx, cy,
		                                      1f,
		                                      cx, cy,
		                                      fractions, colors,
		                                      cycleMethod, colorSpace);
	}

	/**
	 * One rotation transform shared by all instances; rotatePaint and the radius and angle setters
	 * each reset it before use.
	 */
	private static AffineTransform tx = new AffineTransform();

	@Override
	public void rotatePaint(double angle, Point2D anchor, Rectangle2D r1, Rectangle2D r2) {
		// Project all points into specified box
		Point2D c = project(r1, center);
		Point2D rh = project(r1, radiusHeight);
		Point2D rw = project(r1, radiusWidth);

		// Rotate each point
		tx.setToRotation(angle, anchor.getX(), anchor.getY());
		tx.transform(c,  c);
		tx.transform(rh, rh);
		tx.transform(rw, rw);

		// Make each point relative to the new box
		center =       relative(r2, c);
		radiusHeight = relative(r2, rh);
		radiusWidth =  relative(r2, rw);
	}

	public Point2D getCenter() {
		return center;
	}

	public void setCenter(Point2D point) {
		center = point;
	}

	public void setCenter(double cx, double cy) {
		// dx and dy are old minus new, so subtracting them shifts both radius points by the same
		// offset as the center, keeping the radii and angle. Example: moving the center from (0.5,
		// 0.5) to (0.6, 0.5) gives dx -0.1 and moves a width point at (1, 0.5) to (1.1, 0.5).
		double dx = center.getX() - cx;
		double dy = center.getY() - cy;
		center.setLocation(cx, cy);
		radiusWidth.setLocation(radiusWidth.getX() - dx,
		                        radiusWidth.getY() - dy);
		radiusHeight.setLocation(radiusHeight.getX() - dx,
		                         radiusHeight.getY() - dy);
	}

	public Point2D getRadiusHeightPoint() {
		return radiusHeight;
	}
	public Point2D getRadiusWidthPoint() {
		return radiusWidth;
	}

	/**
	 * Returns a length in rect's pixel space, not a relative value, so the same paint reports
	 * different radii for different rectangles.
	 */
	public float getRadiusHeight(Rectangle2D rect) {
		float cx = projectX(rect, center);
		float cy = projectY(rect, center);
		float rx = projectX(rect, radiusHeight);
		float ry = projectY(rect, radiusHeight);

		return DrawingUtilities.dist(cx, cy, rx, ry);
	}

	public void setRadiusHeight(Rectangle2D rect, float radiusHeight) {
		// The angle is read from the current height point before that point is replaced.
		double angle = getAngle(rect);
		float cx = projectX(rect, center);
		float cy = projectY(rect, center);
		// A point straight above the center at the requested length, turned about the center by
		// the current angle.
		Point2D ideal = new Point2D.Float(cx, cy - radiusHeight);
		tx.setToRotation(angle, cx, cy);
		tx.transform(ideal, ideal);

		this.radiusHeight = relative(rect, ideal);
	}

	public float getRadiusWidth(Rectangle2D rect) {
		float cx = projectX(rect, center);
		float cy = projectY(rect, center);
		float rx = projectX(rect, radiusWidth);
		float ry = projectY(rect, radiusWidth);

		return DrawingUtilities.dist(cx, cy, rx, ry);
	}

	public void setRadiusWidth(Rectangle2D rect, float radiusWidth) {
		double angle = getAngle(rect);
		float cx = projectX(rect, center);
		float cy = projectY(rect, center);
		// Built to the right of the center and turned by the height point's angle, so the width
		// point always ends up perpendicular to the height axis, whatever direction it had before.
		Point2D ideal = new Point2D.Float(cx + radiusWidth, cy);
		tx.setToRotation(angle, cx, cy);
		tx.transform(ideal, ideal);

		this.radiusWidth = relative(rect, ideal);
	}

	/**
	 * Angle is the angle between an ideal radius height point (one that
	 * is straight up from the center point) and the radius height point.
	 */
	public double getAngle(Rectangle2D rect) {
		float cx = projectX(rect, center);
		float cy = projectY(rect, center);
		float rhx = projectX(rect, radiusHeight);
		float rhy = projectY(rect, radiusHeight);
		float rh = DrawingUtilities.dist(cx, cy, rhx, rhy);
		float rix = cx;
		float riy = cy - rh;

		return DrawingUtilities.angle(cx, cy, rhx, rhy, rix, riy);
	}

	public void setAngle(Rectangle2D rect, double angle) {
		// Both lengths are read before either point is rebuilt, since each getter reads the
		// current points; the angle given is absolute and is not added to the current one.
		float rh = getRadiusHeight(rect);
		float rw = getRadiusWidth(rect);
		float cx = projectX(rect, center);
		float cy = projectY(rect, center);

		Point2D idealH = new Point2D.Float(cx, cy - rh);
		Point2D idealW = new Point2D.Float(cx + rw, cy);
		tx.setToRotation(angle, cx, cy);
		tx.transform(idealH, idealH);
		tx.transform(idealW, idealW);

		radiusHeight = relative(rect, idealH);
		radiusWidth = relative(rect, idealW);
	}

	public Point2D getFocus() {
		return focus;
	}
}
