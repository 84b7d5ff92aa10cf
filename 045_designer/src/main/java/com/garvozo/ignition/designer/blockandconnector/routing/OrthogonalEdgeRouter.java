/*
 * Finds right-angle connector routes around padded block rectangles. setup builds the obstacle
 * list and a set of seed points outside and between blocks. Each route call builds a sparse
 * orthogonal visibility grid from those seeds plus the two endpoints and links neighbouring grid
 * points along each row and column into a graph. It then runs an A* search that penalises crossing
 * obstacles and turning. Routes that carry both true endpoints are simplified and then nudged so
 * that parallel segments on the same line do not overlap segments registered earlier since the
 * last setup.
 */
package com.garvozo.ignition.designer.blockandconnector.routing;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jgrapht.Graph;
import org.jgrapht.graph.SimpleGraph;

public class OrthogonalEdgeRouter extends AbstractEdgeRouter {

    /**
     * Clearance added on every side of each block, so routes keep 8 pixels away from block edges.
     */
    public static final int OBSTACLE_PAD = 8;

    private final List<Rectangle> shapes = new ArrayList<>();
    /**
     * Seed points computed by setup and reused by every route call until the next setup.
     */
    private final List<Point> startingI = new ArrayList<>();

    /**
     * Per-route working state, rebuilt at the start of every route call: the seed points plus both
     * endpoints, indexed by x and by y.
     */
    private final HashSet<Point> interesting = new HashSet<>();
    private final Multimap<Integer, Point> iX = ArrayListMultimap.create();
    private final Multimap<Integer, Point> iY = ArrayListMultimap.create();

    private final List<Point> vertices = new ArrayList<>();
    /**
     * Grid candidates rejected during the last route, kept only for paintDebug.
     */
    private final List<Point> rej = new ArrayList<>();
    private Graph<Point, Line> graph;

    /**
     * Segments of every nudged route since the last setup, used so later routes move off lines
     * already taken.
     */
    private SegmentCollection allSegments = new SegmentCollection();

    private Map<UUID,Rectangle> rectangles;

    /**
     * Relies on the map stored by setup, so setup must run before any routing.
     */
    protected Point getBlockLocation(UUID id) {
        return rectangles.get(id).getLocation();
    }

    @Override
    public void setup(Map<UUID,Rectangle> rectangles) {
        this.rectangles = rectangles;

        allSegments.clear();

        shapes.clear();
        startingI.clear();

        int pad = OBSTACLE_PAD;
        int pad2 = pad * 2;

        int minX = Integer.MAX_VALUE;
        int maxX = 0;
        int minY = Integer.MAX_VALUE;
        int maxY = 0;

        for (Rectangle r : rectangles.values()) {
            // Padded copy of each block used as an obstacle. For example, (100,100,50,30) becomes
            // (92,92,66,46).
            Rectangle rect = new Rectangle(r.x - pad, r.y - pad, r.width + pad2, r.height + pad2);
            shapes.add(rect);

            minX = Math.min(minX, r.x);
            maxX = Math.max(maxX, r.x + r.width);
            minY = Math.min(minY, r.y);
            maxY = Math.max(maxY, r.y + r.height);
        }

        // Corner seeds sit 16 pixels outside the unpadded bounding box, which is 8 beyond the
        // padded obstacles, so routes can always go around the whole group.
        pad += OBSTACLE_PAD;

        // add points outside the block collection
        startingI.add(new Point(minX - pad, minY - pad));
        startingI.add(new Point(maxX + pad, minY - pad));
        startingI.add(new Point(minX - pad, maxY + pad));
        startingI.add(new Point(maxX + pad, maxY + pad));

        List<Rectangle> rects = new ArrayList<>(rectangles.values());
        for (int i = 0; i < rects.size(); i++) {
            Rectangle r1 = rects.get(i);
            int x1 = r1.x + r1.width / 2;
            int y1 = r1.y + r1.height / 2;

            for (int j = i + 1; j < rects.size(); j++) {
                Rectangle r2 = rects.get(j);
                int x2 = r2.x + r2.width / 2;
                int y2 = r2.y + r2.height / 2;

                // Midpoint between the centres of a block pair, kept as a seed only if it falls
                // inside no block. Such points give the grid lanes between neighbouring blocks.
                Point mid = new Point((x1 + x2) / 2, (y1 + y2) / 2);

                boolean occluded = false;
                for (Rectangle test : rects) {
                    if (test.contains(mid)) {
                        occluded = true;
                        break;
                    }
                }
                if (!occluded) {
                    // Returns from setup entirely, so startingI never grows beyond 101 points,
                    // since the four corners count toward it.
                    if (startingI.size() > 100) {
                        // stop before bogging down the router too heavily
                        return;
                    }
                    startingI.add(mid);
                }
            }
        }

    }

    /**
     * The grid is rebuilt per call because the start and end points add their own x and y lines.
     */
    protected List<Point> route(Point start, Point end, Point trueStart, Point trueEnd) {
        vertices.clear();
        interesting.clear();
        iX.clear();
        iY.clear();
        rej.clear();

        interesting.addAll(startingI);
        interesting.add(start);
        interesting.add(end);

        // The multimaps let the grid test find, for any coordinate, the interesting points lying
        // on that vertical or horizontal line.
        for (Point p : interesting) {
            iX.put(p.x, p);
            iY.put(p.y, p);
        }

        vertices.addAll(interesting);

        // for every combination of known x and y coordinates, test for obstructions
        HashSet<Point> verts = new HashSet<>(vertices);
        Line2D.Double line = new Line2D.Double();
        // Each x of an interesting point is crossed with each y of an interesting point. For
        // example, from (0,0) and (100,50) the candidates are (0,50) and (100,0). A candidate is
        // kept only if some point in its column and some point in its row are reachable by lines
        // that miss every padded shape.
        for (Integer x : iX.keySet()) {
            for (Integer y : iY.keySet()) {
                Point p = new Point(x, y);
                if (!verts.contains(p)) {
                    boolean xValid = false;
                    boolean yValid = false;

                    // The label lets one blocked shape skip straight to the next point in the
                    // column. The first clear sight line is enough to mark xValid.
                    nextP1:
                    for (Point px : iX.get(x)) {
                        line.setLine(x, y, px.x, px.y);
                        for (Rectangle rect : shapes) {
                            if (rect.intersectsLine(line)) {
                                continue nextP1;
                            }
                        }
                        xValid = true;
                        break;
                    }

                    nextP2:
                    for (Point py : iY.get(y)) {
                        line.setLine(x, y, py.x, py.y);
                        for (Rectangle rect : shapes) {
                            if (rect.intersectsLine(line)) {
                                continue nextP2;
                            }
                        }
                        yValid = true;
                        break;
                    }

                    if (xValid && yValid) {
                        vertices.add(p);
                    } else {
                        rej.add(p);
                    }
                }
            }
        }

        // A simple graph allows one edge per vertex pair. Each neighbouring pair is offered twice
        // by the scans below, and the second offer adds nothing.
        graph = new SimpleGraph<Point, Line>(null, null, false);

        for (Point p : vertices)
            graph.addVertex(p);

        // fully draw out vertical paths first
        vertices.sort(VERTICAL_SCAN);
        for (int i = 0; i < vertices.size(); i++) {
            int x = vertices.get(i).x;
            if (i > 0 && vertices.get(i - 1).x == x) {
                Point origin = vertices.get(i - 1);
                Point target = vertices.get(i);
                graph.addEdge(origin, target, new Line(origin, target));
            }
            if (i < vertices.size() - 1 && vertices.get(i + 1).x == x) {
                Point origin = vertices.get(i);
                Point target = vertices.get(i + 1);
                graph.addEdge(origin, target, new Line(origin, target));
            }
        }

        // now draw out all horizontal paths
        vertices.sort(HORIZONTAL_SCAN);
        for (int i = 0; i < vertices.size(); i++) {
            int y = vertices.get(i).y;
            if (i > 0 && vertices.get(i - 1).y == y) {
                Point origin = vertices.get(i - 1);
                Point target = vertices.get(i);
                graph.addEdge(origin, target, new Line(origin, target));
            }
            if (i < vertices.size() - 1 && vertices.get(i + 1).y == y) {
                Point origin = vertices.get(i);
                Point target = vertices.get(i + 1);
                graph.addEdge(origin, target, new Line(origin, target));
            }
        }

        // Graph edges may still cross shapes; the search cost makes crossing very expensive
        // instead of forbidding it.
        RouteFindingAStar astar = new RouteFindingAStar(graph, shapes, end);
        List<Point> route = astar.compute(start);

        if (route != null) {
            // copy the points so that later changes don't alter the graph's vertices
            for (int i = 0; i < route.size(); i++) {
                route.set(i, new Point(route.get(i)));
            }
            route = simplify(route);
            // Nudging needs the outer neighbour points of the first and last segments, so it is
            // skipped when either true endpoint is missing.
            if (trueStart != null && trueEnd != null) {
                nudge(trueStart, route, trueEnd);
            }
        }

        return route;
    }

    /**
     * Merges runs of points that continue straight on into a single edge, moving the last kept
     * point forward in place.
     */
    private static List<Point> simplify(List<Point> points) {
        // remove any spare points that can be dropped because they are co-linear
        List<Point> simplified = new ArrayList<>();
        for (Point point : points) {
            if (simplified.size() < 2) {
                simplified.add(point);
                continue;
            }
            Point p1 = simplified.get(simplified.size() - 2);
            Point p2 = simplified.get(simplified.size() - 1);

            // Example: (0,0),(0,10),(0,20) has an angle near π at (0,10), so that point is moved
            // to (0,20), leaving (0,0),(0,20).
            if (DrawingUtilities.near(Math.abs(DrawingUtilities.angle(p2, p1, point)), Math.PI)) {
                p2.x = point.x; // edges are in the same direction, just overlap the new "point" over the old
                p2.y = point.y;
            } else {
                simplified.add(point);
            }
        }
        return simplified;
    }

    /**
     * Consecutive segments share their Point objects and link through prevSeg/nextSeg, so moving
     * one segment's line drags the ends of its neighbours with it and keeps the route connected.
     */
    private void nudge(Point start, List<Point> points, Point end) {
        List<Segment> segments = new ArrayList<>();
        Segment lastSeg = null;
        for (int i = 0; i < points.size() - 1; i++) {
            boolean first = i == 0;
            boolean last = i == points.size() - 2;
            Point p1 = points.get(i);
            Point p2 = points.get(i + 1);
            Point prev = first ? start : points.get(i - 1);
            Point next = last ? end : points.get(i + 2);
            Segment seg = new Segment(p1, p2, prev, next);
            // A horizontal first or last segment is locked, because it meets an anchor and is
            // never shifted.
            seg.locked = seg.horiz && (first || last);

            seg.prevSeg = lastSeg;
            if (lastSeg != null) {
                lastSeg.nextSeg = seg;
            }
            segments.add(seg);
            lastSeg = seg;
        }

        for (Segment seg : segments) {
            Segment collision = null;
            int adjustCount = 0;
            // At most four adjustment attempts are made per segment. A segment that cannot move
            // further, or whose move hits its range limit, is locked, and the loop stops for it.
            while (!seg.locked && (collision = allSegments.findCollision(seg)) != null && adjustCount++ < 4) {
                if (!seg.adjust(collision)) {
                    seg.locked = true;
                }
            }
            // Registered at its final position; from now on later routes are checked against it.
            allSegments.put(seg);
        }
    }

    /**
     * Draws graph vertices as crosses, seed points in blue with an extra bar, the padded shapes
     * with their list index, and rejected grid candidates as faint red squares.
     */
    public void paintDebug(Graphics2D g) {
        if (graph == null) return;

        g.setColor(Color.BLACK);

        g.setStroke(DrawingUtilities.THIN_LINE);
        for (Point p : graph.vertexSet()) {
            if (!startingI.contains(p)) {
                g.setColor(Color.BLACK);
            } else {
                g.setColor(Color.BLUE);
                g.drawLine(p.x - 2, p.y, p.x + 2, p.y);
            }
            g.drawLine(p.x - 2, p.y - 2, p.x + 2, p.y + 2);
            g.drawLine(p.x - 2, p.y + 2, p.x + 2, p.y - 2);
        }

        g.setColor(Color.BLUE);

        int index = 0;
        g.setFont(new Font("Dialog", Font.BOLD, 22));
        for (Rectangle r : shapes) {
            g.draw(r);
            g.drawString("" + index++, r.x + 5, r.y + 40);
        }

        g.setColor(new Color(255, 0, 0, 100));
        for (Point p : rej) {
            g.drawRect(p.x - 1, p.y - 1, 2, 2);
        }
    }

    /**
     * Column-major and row-major orderings used to find vertical and horizontal neighbours.
     */
    private static final Comparator<Point> VERTICAL_SCAN = Comparator.comparingDouble(Point::getX).thenComparingDouble(Point::getY);
    private static final Comparator<Point> HORIZONTAL_SCAN = Comparator.comparingDouble(Point::getY).thenComparingDouble(Point::getX);

    /**
     * A* over the grid graph toward a fixed end point.
     */
    private static class RouteFindingAStar extends AStar<Point> {

        Graph<Point, Line> graph;
        List<Rectangle> shapes;
        Point end;
        List<Point> successors = new ArrayList<>(4);

        public RouteFindingAStar(Graph<Point, Line> graph, List<Rectangle> shapes, Point end) {
            this.graph = graph;
            this.shapes = shapes;
            this.end = end;
        }

        @Override
        protected boolean isGoal(Point node) {
            return node.equals(end);
        }

        @Override
        protected Double g(AStar<Point>.Path path, Point from, Point to) {
            double cost = 0.0;
            for (Rectangle r : shapes) {
                if (r.intersectsLine(from.x, from.y, to.x, to.y)) {
                    cost += 1000000.0;
                    break;
                }
            }
            cost += from.distance(to);
            // Adds 10 when a vertical step follows a point off that x, or a horizontal step
            // follows a point off that y. This penalises bends, so the search prefers routes with
            // fewer turns.
            if (path != null && path.parent != null) {
                Point pre = path.parent.getPoint();
                if (from.x == to.x && from.x != pre.x) {
                    cost += 10.0;
                } else if (from.y == to.y && from.y != pre.y) {
                    cost += 10.0;
                }
            }
            return cost;
        }

        @Override
        protected Double h(Point from, Point to) {
            return Point.distance(from.x, from.y, to.x, to.y);
        }

        @Override
        protected List<Point> generateSuccessors(Point node) {
            successors.clear();
            Set<Line> edges = graph.edgesOf(node);
            for (Line line : edges) {
                if (line.getP1().equals(node)) {
                    successors.add(line.getP2());
                } else {
                    successors.add(line.getP1());
                }
            }
            return successors;
        }
    }

    /**
     * Graph edge whose equality depends on both endpoints in order.
     */
    public static class Line {
        Point p1;
        Point p2;

        public Line(Point p1, Point p2) {
            this.p1 = p1;
            this.p2 = p2;
        }

        public Point getP1() {
            return p1;
        }

        public Point getP2() {
            return p2;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((p1 == null) ? 0 : p1.hashCode());
            result = prime * result
                    + ((p2 == null) ? 0 : p2.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Line other = (Line) obj;
            if (p1 == null) {
                if (other.p1 != null)
                    return false;
            } else if (!p1.equals(other.p1))
                return false;
            if (p2 == null) {
                if (other.p2 != null)
                    return false;
            } else if (!p2.equals(other.p2))
                return false;
            return true;
        }
    }

}
