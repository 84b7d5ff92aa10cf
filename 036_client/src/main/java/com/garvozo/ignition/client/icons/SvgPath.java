/*
 * Holds the parsed commands of one SVG path and replays them in order into a java.awt Path2D, with
 * a pen State that each command reads and updates. Relative coordinates are resolved against the
 * pen when the path is drawn, not when it is built, so one command list draws the same way from
 * each fresh State. Cubic commands leave their second control point in the State for a following
 * smooth curve, and every other command clears it. toShape merges several paths into one shape and
 * then scales it.
 */
package com.garvozo.ignition.client.icons;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The commands of one SVG path ("d" attribute), as read by {@link SvgPathReader}, which can be
 * drawn into a Path2D. Relative commands are taken from the current point; smooth curves reflect
 * the previous curve's second control point.
 */
public class SvgPath {

    /**
     * Commands in the order they were appended; appendToShape replays them in this order, which
     * matters because each relative command depends on the pen left by the one before.
     */
    private final List<Command> commands = new ArrayList<>();

    public void appendCommand(Command command) {
        commands.add(command);
    }

    /**
     * @return the last command, or null if there is none
     */
    public Command lastCommand() {
        // Returns null for an empty path; passed as the previous command to SmoothCubicBezier,
        // null is an instance of neither curve type, so that curve starts at the current point.
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    /**
     * Draws the path's commands into the shape.
     */
    public void appendToShape(Path2D shape) {
        // A new State per call, so each path starts with the pen at (0,0) and no stored control
        // point, even when several paths are drawn into one shape; a leading relative move is
        // therefore taken from the origin.
        State state = new State();
        for (Command c : commands) {
            c.apply(shape, state);
        }
    }

    /**
     * @return one shape of all the paths, scaled by the factor (unless it is 0, which means 1)
     */
    public static Shape toShape(List<SvgPath> paths, double scale) {
        Path2D shape = new Path2D.Double();
        for (SvgPath p : paths) {
            p.appendToShape(shape);
        }
        // A scale whose magnitude is at most 0.000001 leaves the shape unscaled; any other value,
        // negative included, is applied to both axes about the origin. For example 2 doubles every
        // coordinate, and 0 returns the shape at its drawn size.
        if (Math.abs(scale) > 0.000001) {
            shape.transform(AffineTransform.getScaleInstance(scale, scale));
        }
        return shape;
    }

    /** The pen position while drawing. */
    static final class State {
        /**
         * Current pen position, in absolute coordinates.
         */
        double x, y;
        /**
         * Start of the current subpath: set by MoveTo, restored by ClosePath.
         */
        double startX, startY;
        /** absolute second control point of the last cubic curve command */
        Point2D lastControl;
    }

    /** One command of a path. */
    public abstract static class Command {
        protected final boolean relative;

        protected Command(boolean relative) {
            this.relative = relative;
        }

        /**
         * Relative values are offsets from the pen: with the pen at (10,5), a relative line to
         * (3,-2) ends at (13,3), while an absolute one ends at (3,-2).
         */
        protected double ax(State s, double x) {
            return relative ? s.x + x : x;
        }

        protected double ay(State s, double y) {
            return relative ? s.y + y : y;
        }

        abstract void apply(Path2D p, State s);
    }

    public static class MoveTo extends Command {
        private final double x, y;

        public MoveTo(boolean relative, double x, double y) {
            super(relative);
            this.x = x;
            this.y = y;
        }

        @Override
        void apply(Path2D p, State s) {
            // The subpath start is recorded after resolving, so ClosePath returns to the absolute
            // point that was moved to.
            s.x = ax(s, x);
            s.y = ay(s, y);
            s.startX = s.x;
            s.startY = s.y;
            p.moveTo(s.x, s.y);
            s.lastControl = null;
        }
    }

    public static class Line extends Command {
        private final double x, y;

        public Line(boolean relative, double x, double y) {
            super(relative);
            this.x = x;
            this.y = y;
        }

        @Override
        void apply(Path2D p, State s) {
            s.x = ax(s, x);
            s.y = ay(s, y);
            p.lineTo(s.x, s.y);
            s.lastControl = null;
        }
    }

    public static class Horizontal extends Command {
        private final double x;

        public Horizontal(boolean relative, double x) {
            super(relative);
            this.x = x;
        }

        @Override
        void apply(Path2D p, State s) {
            // Only x changes; the line keeps the pen's current y.
            s.x = ax(s, x);
            p.lineTo(s.x, s.y);
            s.lastControl = null;
        }
    }

    public static class Vertical extends Command {
        private final double y;

        public Vertical(boolean relative, double y) {
            super(relative);
            this.y = y;
        }

        @Override
        void apply(Path2D p, State s) {
            // Only y changes; the line keeps the pen's current x.
            s.y = ay(s, y);
            p.lineTo(s.x, s.y);
            s.lastControl = null;
        }
    }

    public static class QuadraticBezier extends Command {
        private final double x1, y1, x, y;

        public QuadraticBezier(boolean relative, double x1, double y1, double x, double y) {
            super(relative);
            this.x1 = x1;
            this.y1 = y1;
            this.x = x;
            this.y = y;
        }

        @Override
        void apply(Path2D p, State s) {
            // The control point is resolved before the pen moves, so a relative control point is
            // taken from the curve's start, as is the end point.
            double cx = ax(s, x1), cy = ay(s, y1);
            s.x = ax(s, x);
            s.y = ay(s, y);
            p.quadTo(cx, cy, s.x, s.y);
            // Quadratic curves clear the stored control point, so a smooth cubic curve after one
            // starts at the current point.
            s.lastControl = null;
        }
    }

    public static class CubicBezier extends Command {
        private final double x1, y1, x2, y2, x, y;

        public CubicBezier(boolean relative, double x1, double y1, double x2, double y2, double x, double y) {
            super(relative);
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x = x;
            this.y = y;
        }

        @Override
        void apply(Path2D p, State s) {
            // All three points are resolved from the pen before it moves, so relative control
            // points and end point share one origin.
            double c1x = ax(s, x1), c1y = ay(s, y1), c2x = ax(s, x2), c2y = ay(s, y2);
            s.x = ax(s, x);
            s.y = ay(s, y);
            p.curveTo(c1x, c1y, c2x, c2y, s.x, s.y);
            // Stored in absolute terms so that a following smooth curve can reflect it whether
            // that curve is relative or not.
            s.lastControl = new Point2D.Double(c2x, c2y);
        }
    }

    public static class SmoothCubicBezier extends Command {
        private final boolean afterCurve;
        private final double x2, y2, x, y;

        /**
         * @param previous the command before this one: only after a cubic curve is its second
         *                 control point reflected, otherwise the first control point is the current point
         */
        public SmoothCubicBezier(boolean relative, Command previous, double x2, double y2, double x, double y) {
            super(relative);
            // Decided once, from the command before this one, when the command is built; apply
            // also needs lastControl, which only cubic commands leave set.
            this.afterCurve = previous instanceof CubicBezier || previous instanceof SmoothCubicBezier;
            this.x2 = x2;
            this.y2 = y2;
            this.x = x;
            this.y = y;
        }

        @Override
        void apply(Path2D p, State s) {
            double c1x = s.x, c1y = s.y;
            if (afterCurve && s.lastControl != null) {
                // Reflects the previous second control point through the pen: with the pen at
                // (10,10) and lastControl at (8,6), the first control point is (12,14).
                c1x = 2 * s.x - s.lastControl.getX();
                c1y = 2 * s.y - s.lastControl.getY();
            }
            double c2x = ax(s, x2), c2y = ay(s, y2);
            s.x = ax(s, x);
            s.y = ay(s, y);
            p.curveTo(c1x, c1y, c2x, c2y, s.x, s.y);
            s.lastControl = new Point2D.Double(c2x, c2y);
        }
    }

    public static class ArcTo extends Command {
        private final double rx, ry, xAxisRotation, x, y;
        private final boolean largeArc, sweep;

        public ArcTo(boolean relative, double rx, double ry, double xAxisRotation, boolean largeArc, boolean sweep,
                     double x, double y) {
            super(relative);
            this.rx = rx;
            this.ry = ry;
            this.xAxisRotation = xAxisRotation;
            this.largeArc = largeArc;
            this.sweep = sweep;
            this.x = x;
            this.y = y;
        }

        @Override
        void apply(Path2D p, State s) {
            double x0 = s.x, y0 = s.y;
            double x1 = ax(s, x), y1 = ay(s, y);
            s.x = x1;
            s.y = y1;
            s.lastControl = null;
            // Identical endpoints draw nothing, but the pen has still moved and the stored control
            // point is still cleared.
            if (x0 == x1 && y0 == y1) {
                return;
            }
            double rX = Math.abs(rx), rY = Math.abs(ry);
            // A zero radius on either axis gives a straight line to the end point.
            if (rX == 0 || rY == 0) {
                p.lineTo(x1, y1);
                return;
            }
            // endpoint to center parameterization (SVG 1.1, appendix F.6.5)
            double phi = Math.toRadians(xAxisRotation % 360.0);
            double cos = Math.cos(phi), sin = Math.sin(phi);
            double dx2 = (x0 - x1) / 2.0, dy2 = (y0 - y1) / 2.0;
            double x1p = cos * dx2 + sin * dy2;
            double y1p = -sin * dx2 + cos * dy2;
            // lambda above 1 means the radii are too small to span the two endpoints; scaling both
            // by its square root makes the ellipse just fit.
            double lambda = (x1p * x1p) / (rX * rX) + (y1p * y1p) / (rY * rY);
            if (lambda > 1) {
                double r = Math.sqrt(lambda);
                rX *= r;
                rY *= r;
            }
            double num = rX * rX * rY * rY - rX * rX * y1p * y1p - rY * rY * x1p * x1p;
            double den = rX * rX * y1p * y1p + rY * rY * x1p * x1p;
            // Math.max keeps a slightly negative ratio from rounding out of the square root; the
            // sign picks one of the two possible centers, the negative one when largeArc and sweep
            // are equal.
            double coef = Math.sqrt(Math.max(0, num / den)) * (largeArc == sweep ? -1 : 1);
            double cxp = coef * (rX * y1p / rY);
            double cyp = coef * -(rY * x1p / rX);
            double cx = cos * cxp - sin * cyp + (x0 + x1) / 2.0;
            double cy = sin * cxp + cos * cyp + (y0 + y1) / 2.0;
            double ux = (x1p - cxp) / rX, uy = (y1p - cyp) / rY;
            double vx = (-x1p - cxp) / rX, vy = (-y1p - cyp) / rY;
            // Worked example: from (0,0) to (2,0) with radii 1 and no rotation, x1p is -1 and y1p
            // 0, lambda is 1, num is 0 so coef is 0, the center is (1,0), start is 180 degrees and
            // extent 180.
            double start = Math.toDegrees(Math.atan2(uy, ux));
            double extent = Math.toDegrees(Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy));
            // Makes the extent's sign follow the sweep flag: positive when sweep is set, negative
            // otherwise; in the example above, sweep false turns 180 into -180.
            if (!sweep && extent > 0) {
                extent -= 360;
            } else if (sweep && extent < 0) {
                extent += 360;
            }
            // Arc2D angles run counter-clockwise with y up: negate for the y-down SVG space
            Arc2D arc = new Arc2D.Double(cx - rX, cy - rY, rX * 2, rY * 2, -start, -extent, Arc2D.OPEN);
            // The ellipse is built axis-aligned and then rotated about its center by the x-axis
            // rotation.
            Shape rotated = AffineTransform.getRotateInstance(phi, cx, cy).createTransformedShape(arc);
            // Passing true joins the arc to the current subpath instead of starting a new subpath
            // at the arc's first point.
            p.append(rotated.getPathIterator(null), true);
        }
    }

    public static class ClosePath extends Command {
        public ClosePath() {
            super(false);
        }

        @Override
        void apply(Path2D p, State s) {
            p.closePath();
            // After closing, the pen returns to the subpath start, so a following relative command
            // is taken from there.
            s.x = s.startX;
            s.y = s.startY;
            s.lastControl = null;
        }
    }
}
