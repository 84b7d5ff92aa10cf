package com.garvozo.ignition.client.util.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Geometry and drawing helpers: rounding, distances and angles, rectangle arithmetic, the standard
 * strokes, and high-quality image scaling.
 */
public final class DrawingUtilities {

    /** A 1 pixel line. */
    public static final Stroke THIN_LINE = new BasicStroke(1f);
    /** A 2 pixel line with round joins. */
    public static final Stroke THICK_LINE = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * Slack for comparisons and rounding, so results of floating point arithmetic that land a
     * millionth off a whole value still count as on it.
     */
    private static final double EPSILON = 0.000001;

    private DrawingUtilities() {
    }

    // ---------------------------------------------------------------- rounding

    public static int round(double d) {
        // Rounds halves up towards positive infinity: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(d);
    }

    public static Point round(Point2D p) {
        return new Point(round(p.getX()), round(p.getY()));
    }

    /**
     * @return the smallest integer rectangle that holds the rectangle
     */
    public static Rectangle round(Rectangle2D r) {
        // The epsilon keeps near-integer edges from growing the result by a whole pixel. For
        // example, x 1.2 and width 3.5 give x 1 and max 5, so width 4, while a max of 5.0000001
        // still gives 5. Sizes are clamped to 0 for empty or inverted rectangles.
        int x = (int) Math.floor(r.getX() + EPSILON);
        int y = (int) Math.floor(r.getY() + EPSILON);
        int x2 = (int) Math.ceil(r.getMaxX() - EPSILON);
        int y2 = (int) Math.ceil(r.getMaxY() - EPSILON);
        return new Rectangle(x, y, Math.max(0, x2 - x), Math.max(0, y2 - y));
    }

    // ---------------------------------------------------------------- comparisons

    public static boolean near(double a, double b) {
        return near(a, b, EPSILON);
    }

    public static boolean near(double a, double b, double tolerance) {
        // The tolerance is inclusive: a difference equal to it still counts as near.
        return Math.abs(a - b) <= tolerance;
    }

    public static boolean near(float a, float b, float tolerance) {
        return Math.abs(a - b) <= tolerance;
    }

    // ---------------------------------------------------------------- distances and angles

    public static double dist(Point2D a, Point2D b) {
        return a.distance(b);
    }

    public static float dist(float x1, float y1, float x2, float y2) {
        return (float) Point2D.distance(x1, y1, x2, y2);
    }

    /**
     * @return the angle of the point around the center, in radians (0 pointing right, growing
     * clockwise on screen), as Math.atan2
     */
    public static double angle(Point2D center, Point2D point) {
        return Math.atan2(point.getY() - center.getY(), point.getX() - center.getX());
    }

    /**
     * @return the angle at the vertex from p2 to p1, in radians from -PI to PI: rotating p2 about
     * the vertex by this angle brings it onto the ray towards p1
     */
    public static double angle(Point2D vertex, Point2D p1, Point2D p2) {
        return angle(vertex.getX(), vertex.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    /**
     * @see #angle(Point2D, Point2D, Point2D)
     */
    public static double angle(double cx, double cy, double x1, double y1, double x2, double y2) {
        // Each atan2 lies in (-PI, PI], so the difference lies in (-2PI, 2PI) and each loop runs
        // at most once. The result is brought into (-PI, PI]; for example, 170 degrees minus -170
        // degrees is 340 degrees, which becomes -20.
        double a = Math.atan2(y1 - cy, x1 - cx) - Math.atan2(y2 - cy, x2 - cx);
        while (a > Math.PI) {
            a -= 2 * Math.PI;
        }
        while (a <= -Math.PI) {
            a += 2 * Math.PI;
        }
        return a;
    }

    /**
     * Rotates src about the center by theta radians and stores the result in dst.
     */
    public static void rotate(double theta, Point2D center, Point2D src, Point2D dst) {
        AffineTransform.getRotateInstance(theta, center.getX(), center.getY()).transform(src, dst);
    }

    /**
     * Moves the drag point onto the nearest ray from the anchor whose angle from the handle's ray
     * is a multiple of the increment, keeping its distance from the anchor.
     */
    public static Point2D snapPointToAngle(Point2D anchor, Point2D handle, double increment, Point2D drag) {
        // This is the angle from the handle's ray to the drag point's ray, so the snapped angle is
        // measured from the handle.
        double a = angle(anchor, drag, handle);
        // Example: anchor (0,0), handle (10,0), drag (3,4) and an increment of PI/4. The angle
        // 0.927 divided by 0.785 is 1.18, which rounds to 1, so the snapped angle is PI/4 and the
        // result is about (3.54, 3.54).
        double snapped = Math.round(a / increment) * increment;
        Point2D result = new Point2D.Double();
        // The unit direction towards the handle is scaled to the drag distance. The EPSILON floor
        // avoids dividing by zero; a handle on the anchor gives a zero direction, so the result is
        // the anchor itself.
        Point2D onHandleRay = new Point2D.Double(
            anchor.getX() + (handle.getX() - anchor.getX()) / Math.max(EPSILON, dist(anchor, handle)) * dist(anchor, drag),
            anchor.getY() + (handle.getY() - anchor.getY()) / Math.max(EPSILON, dist(anchor, handle)) * dist(anchor, drag));
        rotate(snapped, anchor, onHandleRay, result);
        return result;
    }

    /**
     * @return the point of the shape (inside or on its outline) nearest to the point
     */
    public static Point2D nearestPointInShape(Shape shape, Point2D p) {
        // The shape's own insideness rule decides this, so a point exactly on the outline may fall
        // through to the edge search, which returns it or a point beside it.
        if (shape.contains(p)) {
            return new Point2D.Double(p.getX(), p.getY());
        }
        Point2D best = null;
        double bestDist = Double.MAX_VALUE;
        for (Line2D edge : edges(shape)) {
            Point2D q = nearestOnSegment(edge.getX1(), edge.getY1(), edge.getX2(), edge.getY2(), p);
            double d = q.distance(p);
            if (d < bestDist) {
                bestDist = d;
                best = q;
            }
        }
        // A shape with no segments leaves best unset, and the point itself is returned.
        return best != null ? best : new Point2D.Double(p.getX(), p.getY());
    }

    private static Point2D nearestOnSegment(double x1, double y1, double x2, double y2, Point2D p) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        // A segment shorter than about a thousandth collapses to its start. Clamping t to 0..1
        // keeps the result on the segment rather than on its extended line.
        double t = len2 < EPSILON ? 0 : ((p.getX() - x1) * dx + (p.getY() - y1) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        return new Point2D.Double(x1 + t * dx, y1 + t * dy);
    }

    // ---------------------------------------------------------------- rectangles

    public static Rectangle2D copy(Rectangle2D r) {
        return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public static Point2D.Double location(Rectangle2D r) {
        return new Point2D.Double(r.getX(), r.getY());
    }

    public static void setX(Rectangle2D r, double x) {
        r.setRect(x, r.getY(), r.getWidth(), r.getHeight());
    }

    public static void setY(Rectangle2D r, double y) {
        r.setRect(r.getX(), y, r.getWidth(), r.getHeight());
    }

    public static void setLocation(Rectangle2D r, double x, double y) {
        r.setRect(x, y, r.getWidth(), r.getHeight());
    }

    public static void moveRect(Rectangle2D r, double dx, double dy) {
        r.setRect(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
    }

    public static double right(Rectangle2D r) {
        return r.getMaxX();
    }

    /**
     * @return the right edge of the rectangle once moved by dx
     */
    public static double right(Rectangle2D r, double dx) {
        return r.getMaxX() + dx;
    }

    public static double bottom(Rectangle2D r) {
        return r.getMaxY();
    }

    /**
     * @return the bottom edge of the rectangle once moved by dy
     */
    public static double bottom(Rectangle2D r, double dy) {
        return r.getMaxY() + dy;
    }

    /**
     * The rectangle's four edges as insets: top and bottom are its y edges, left and right its x
     * edges. Written into reuse when one is given.
     */
    public static Insets2D insets2D(Rectangle2D r, Insets2D reuse) {
        Insets2D insets = reuse == null ? new Insets2D(0, 0, 0, 0) : reuse;
        insets.top = r.getMinY();
        insets.left = r.getMinX();
        insets.bottom = r.getMaxY();
        insets.right = r.getMaxX();
        return insets;
    }

    /**
     * The rectangle between the four edges; edges past each other give the same rectangle as the
     * edges swapped. Written into reuse when one is given.
     */
    public static Rectangle2D rectangle(Insets2D insets, Rectangle2D reuse) {
        Rectangle2D r = reuse == null ? new Rectangle2D.Double() : reuse;
        r.setFrameFromDiagonal(insets.left, insets.top, insets.right, insets.bottom);
        return r;
    }

    /**
     * Grows the rectangle by the amount on every side.
     */
    public static void outset(Rectangle r, int amount) {
        r.setBounds(r.x - amount, r.y - amount, r.width + 2 * amount, r.height + 2 * amount);
    }

    public static void outset(Rectangle2D r, double amount) {
        r.setRect(r.getX() - amount, r.getY() - amount, r.getWidth() + 2 * amount, r.getHeight() + 2 * amount);
    }

    /**
     * Shrinks the rectangle by the amount on every side (not below an empty size).
     */
    public static void inset(Rectangle r, int amount) {
        // The location still moves by the amount when the size clamps: width 5 inset by 3 gives x
        // + 3 and width 0.
        r.setBounds(r.x + amount, r.y + amount, Math.max(0, r.width - 2 * amount), Math.max(0, r.height - 2 * amount));
    }

    /**
     * Makes the rectangle's location relative to the parent rectangle's location.
     */
    public static void makeRelative(Rectangle2D r, Rectangle2D parent) {
        moveRect(r, -parent.getX(), -parent.getY());
    }

    /**
     * @return true if the outer rectangle holds the whole inner one
     */
    public static boolean rectangleContains(Rectangle2D outer, Rectangle2D inner) {
        // The EPSILON slack lets edges that coincide up to rounding error still count as
        // contained.
        return inner.getX() >= outer.getX() - EPSILON && inner.getY() >= outer.getY() - EPSILON
            && inner.getMaxX() <= outer.getMaxX() + EPSILON && inner.getMaxY() <= outer.getMaxY() + EPSILON;
    }

    /**
     * @return true if the rectangles overlap or touch
     */
    public static boolean rectangleIntersects(Rectangle2D a, Rectangle2D b) {
        // Unlike Rectangle2D.intersects, rectangles that only share an edge or a corner count
        // here.
        return a.getX() <= b.getMaxX() && b.getX() <= a.getMaxX() && a.getY() <= b.getMaxY() && b.getY() <= a.getMaxY();
    }

    /**
     * @return true if the outer rectangle holds the whole shape
     */
    public static boolean rectangleContains(Rectangle2D outer, Shape inner) {
        return rectangleContains(outer, inner.getBounds2D());
    }

    /**
     * @return true if the shape's inside overlaps the rectangle (a rectangle may also just touch it)
     */
    public static boolean rectangleIntersects(Rectangle2D a, Shape b) {
        return b instanceof Rectangle2D r ? rectangleIntersects(a, r) : b.intersects(a);
    }

    /**
     * @return true if an edge of the path (e.g. a lasso) crosses the shape's outline, or either lies within the other
     */
    public static boolean pathsIntersect(Shape path, Shape shape) {
        if (shape instanceof Rectangle2D r) {
            return pathsIntersect(path, r);
        }
        Rectangle2D b = shape.getBounds2D();
        // The center tests catch one lying wholly inside the other, where no edges cross.
        if (path.contains(b.getCenterX(), b.getCenterY()) || shape.contains(path.getBounds2D().getCenterX(), path.getBounds2D().getCenterY())) {
            return true;
        }
        // The shape's outline is flattened once and tested against every edge of the path.
        List<Line2D> outline = edges(shape);
        for (Line2D edge : edges(path)) {
            for (Line2D other : outline) {
                if (edge.intersectsLine(other)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Line2D> edges(Shape shape) {
        List<Line2D> edges = new ArrayList<>();
        double[] c = new double[6];
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        // With a flatness of 0.5, curves come back as line segments within half a unit, so only
        // MOVETO, LINETO and CLOSE appear. A CLOSE gives an edge back to the subpath's start, and
        // an open subpath gets no closing edge.
        for (PathIterator it = shape.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = c[0];
                startY = lastY = c[1];
                continue;
            }
            double x = type == PathIterator.SEG_CLOSE ? startX : c[0];
            double y = type == PathIterator.SEG_CLOSE ? startY : c[1];
            edges.add(new Line2D.Double(lastX, lastY, x, y));
            lastX = x;
            lastY = y;
        }
        return edges;
    }

    /**
     * @return true if an edge of the path (e.g. a lasso) crosses the rectangle's outline, or either lies within the other
     */
    public static boolean pathsIntersect(Shape path, Rectangle2D r) {
        if (path.contains(r.getCenterX(), r.getCenterY()) || r.contains(path.getBounds2D().getCenterX(), path.getBounds2D().getCenterY())) {
            return true;
        }
        double[] c = new double[6];
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        for (PathIterator it = path.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = c[0];
                startY = lastY = c[1];
                continue;
            }
            double x = type == PathIterator.SEG_CLOSE ? startX : c[0];
            double y = type == PathIterator.SEG_CLOSE ? startY : c[1];
            // Rectangle2D.intersectsLine also returns true for a segment lying wholly inside the
            // rectangle.
            if (r.intersectsLine(new Line2D.Double(lastX, lastY, x, y))) {
                return true;
            }
            lastX = x;
            lastY = y;
        }
        return false;
    }

    // ---------------------------------------------------------------- images

    /**
     * Scales an image to the size with the interpolation hint. With higherQuality, a downscale is
     * done in steps of halves, which keeps detail that a single bilinear or bicubic step loses.
     */
    public static BufferedImage getScaledInstance(BufferedImage img, int targetWidth, int targetHeight,
                                                  Object hint, boolean higherQuality) {
        // Opaque images get no alpha channel; anything with transparency keeps one.
        int type = img.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage ret = img;
        // Without higherQuality the loop runs once, straight at the target size.
        int w = higherQuality ? img.getWidth() : targetWidth;
        int h = higherQuality ? img.getHeight() : targetHeight;
        do {
            if (higherQuality) {
                // Example: 1000x600 to 300x200 takes two passes, 500x300 and then 300x200. A side
                // already at or below its target goes straight to it, so upscaling is a single
                // step.
                w = w > targetWidth ? Math.max(targetWidth, w / 2) : targetWidth;
                h = h > targetHeight ? Math.max(targetHeight, h / 2) : targetHeight;
            }
            // BufferedImage rejects sizes below 1, so a target of 0 ends in a 1-pixel image.
            BufferedImage tmp = new BufferedImage(Math.max(1, w), Math.max(1, h), type);
            Graphics2D g2 = tmp.createGraphics();
            // Src replaces the destination pixels, alpha included, instead of blending with the
            // blank image.
            g2.setComposite(AlphaComposite.Src);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
            g2.drawImage(ret, 0, 0, Math.max(1, w), Math.max(1, h), null);
            g2.dispose();
            ret = tmp;
        } while (w != targetWidth || h != targetHeight);
        return ret;
    }
}
