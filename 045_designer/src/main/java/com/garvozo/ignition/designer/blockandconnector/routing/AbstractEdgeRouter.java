/*
 * Computes the drawn path for a connection between two block anchors by turning each anchor's
 * block-relative anchor point and path-leader point into canvas coordinates. The subclass routes
 * between the two leader points. The anchors are then placed at the two ends, so the line leaves
 * and enters each block through its leader. Single routes become straight polylines. routeAll
 * rounds the corners of every route after all connections in the batch have been routed.
 */
package com.garvozo.ignition.designer.blockandconnector.routing;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;

import java.awt.Point;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class AbstractEdgeRouter implements EdgeRouter {

    /**
     * Anchor offsets are relative to the owning block, so the block's current location from the
     * subclass is added. For example, block at (100,50) plus offset (10,-5) gives (110,45).
     */
    private Point adjust(AnchorPoint anchor, Point pt) {
        Point loc = getBlockLocation(anchor.getBlock().getId());
        return new Point(loc.x + pt.x, loc.y + pt.y);
    }

    protected abstract Point getBlockLocation(UUID id);

    @Override
    public Path2D route(AnchorPoint start, AnchorPoint end) {
        Point startAnchor = adjust(start, start.getAnchor());
        Point startLead = adjust(start, start.getPathLeader());

        Point endAnchor = adjust(end, end.getAnchor());
        Point endLead = adjust(end, end.getPathLeader());

        // The anchors go in as trueStart/trueEnd so a subclass can see where the path really
        // begins and ends. A non-null result must be mutable, because the anchors are inserted
        // into it below.
        List<Point> points = route(startLead, endLead, startAnchor, endAnchor);
        // With no route found, the path falls back to a straight segment from start anchor to end
        // anchor.
        if (points == null) {
            points = new ArrayList<>(2);
            points.add(startAnchor);
        } else {
            points.add(0, startAnchor);
        }
        points.add(endAnchor);

        return new SimplePathMaker().apply(points);
    }

    @Override
    public List<Path2D> routeAll(Collection<Connection> connections) {
        List<List<Point>> paths = new ArrayList<>(connections.size());
        for (Connection c : connections) {
            AnchorPoint start = c.getOrigin();
            AnchorPoint end = c.getTerminus();
            Point startAnchor = adjust(start, start.getAnchor());
            Point startLead = adjust(start, start.getPathLeader());

            Point endAnchor = adjust(end, end.getAnchor());
            Point endLead = adjust(end, end.getPathLeader());

            List<Point> points = route(startLead, endLead, startAnchor, endAnchor);
            if (points == null) {
                points = new ArrayList<>(2);
                points.add(startAnchor);
            } else {
                points.add(0, startAnchor);
            }
            points.add(endAnchor);
            paths.add(points);
        }
        // Corners are rounded with radius 8 only after every point list is built, so rounding
        // never feeds back into routing.
        return paths.stream().map(new RoundedPathMaker(8)).collect(Collectors.toList());
    }


    /**
     * Joins the points with straight lines in order. The list must hold at least one point.
     */
    public static class SimplePathMaker implements Function<List<Point>, Path2D> {

        @Override
        public Path2D apply(List<Point> points) {
            Path2D path = new Path2D.Float();
            path.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
            return path;
        }
    }

    /**
     * Draws the polyline with each right-angle corner replaced by a quadratic curve. The curve's
     * control point is the corner itself and its ends lie up to roundingRadius along each
     * adjoining edge. The first and last points stay sharp.
     */
    public static class RoundedPathMaker implements Function<List<Point>, Path2D> {

        double roundingRadius;

        public RoundedPathMaker(double roundingRadius) {
            this.roundingRadius = roundingRadius;
        }

        @Override
        public Path2D apply(List<Point> points) {
            Path2D path = new Path2D.Float();
            Point first = points.get(0);
            Point end = points.get(points.size() - 1);
            // now we step through each point, and craft an arc at that point
            path.moveTo(first.x, first.y);
            // Only interior points are corners. p1 is the corner and p2 the following point, while
            // first holds the preceding corner point.
            for (int i = 1; i < points.size() - 1; i++) {
                Point p1 = points.get(i);
                Point p2 = points.get(i + 1);

                double diameterA = DrawingUtilities.dist(first, p1);
                double diameterB = DrawingUtilities.dist(p1, p2);

                // Each radius is capped at half of its edge, so arcs from both ends of one edge
                // cannot overlap. For example, a 10-long edge with radius 8 gets 5.
                double rA = Math.min(roundingRadius, diameterA / 2.0);
                double rB = Math.min(roundingRadius, diameterB / 2.0);

                // Corners that are not right angles, as judged by isOrthogonal, are drawn sharp.
                if (!isOrthogonal(first, p1, p2)) {
                    path.lineTo(p1.x, p1.y);
                } else {
                    double p1ax, p1ay, p1bx, p1by;
                    // Worked case with radius 8: first=(0,0), p1=(0,40), p2=(30,40). The first
                    // edge is vertical and runs downward, so the line stops at (0,32). The curve
                    // then ends at (8,40) because p2 lies to the right.
                    if (first.x == p1.x) {
                        // first edge is vertical
                        p1ax = p1.x;
                        if (first.y > p1.y) {
                            p1ay = p1.y + rA;
                        } else {
                            p1ay = p1.y - rA;
                        }
                        p1by = p1.y;
                        if (p2.x > p1.x) {
                            p1bx = p1.x + rB;
                        } else {
                            p1bx = p1.x - rB;
                        }
                    } else {
                        // first edge is horizontal
                        p1ay = p1.y;
                        if (first.x > p1.x) {
                            p1ax = p1.x + rA;
                        } else {
                            p1ax = p1.x - rA;
                        }
                        p1bx = p1.x;
                        if (p2.y > p1.y) {
                            p1by = p1.y + rB;
                        } else {
                            p1by = p1.y - rB;
                        }
                    }
                    path.lineTo(p1ax, p1ay);
                    path.quadTo(p1.x, p1.y, p1bx, p1by);
                }
                // Advances to the corner point itself, not the arc's end, so the next edge's
                // length and direction use the true polyline.
                first = p1;
            }
            path.lineTo(end.x, end.y);
            return path;
        }

        /**
         * Accepts a corner when the angle at p1, taken from DrawingUtilities.angle, is a multiple
         * of π/2 within tolerance. Straight-through points whose angle is near π are excluded.
         */
        private static boolean isOrthogonal(Point p0, Point p1, Point p2) {
            double angle = DrawingUtilities.angle(p1, p0, p2);
            double r = angle % (Math.PI / 2.0);
            return DrawingUtilities.near(Math.abs(r), 0.0) && !DrawingUtilities.near(Math.abs(angle), Math.PI);
        }
    }

    @Override
    public Path2D route(AnchorPoint start, Point end) {
        Point startAnchor = adjust(start, start.getAnchor());
        Point startLead = adjust(start, start.getPathLeader());

        // A null trueEnd makes the subclass skip any end-dependent processing. In
        // OrthogonalEdgeRouter that is nudging, so previews do not register segments.
        List<Point> points = route(startLead, end, startAnchor, null);
        if (points == null) return null;

        Path2D path = new Path2D.Float();
        path.moveTo(startAnchor.x, startAnchor.y);
        for (Point pt : points) {
            path.lineTo(pt.x, pt.y);
        }
        return path;
    }

    /**
     * start/end are the points to route between, and trueStart/trueEnd are the outer points beyond
     * them, where trueEnd may be null. Returns the routed points from start onward, or null.
     */
    protected abstract List<Point> route(Point start, Point end, Point trueStart, Point trueEnd);

}
