package com.garvozo.ignition.designer.blockandconnector.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A best-first (A*) search over nodes of type T. Subclasses say which node is the goal, which
 * nodes follow a node, the cost of a step ({@link #g}, which may look at the path so far) and the
 * estimate added to it ({@link #h}). {@link #compute} returns the cheapest path found from the
 * start to a goal node, or null when no goal can be reached.
 */
public abstract class AStar<T> {

    /**
     * One path of the search, ending at {@link #getPoint()}; {@link #parent} is the path without
     * its last node (null for the start).
     */
    public class Path implements Comparable<Path> {
        public T point;
        /**
         * Orders the queue: the cost so far plus the estimate for the last step.
         */
        public Double f;
        public Double g;
        public Path parent;

        Path(Path parent, T point) {
            this.parent = parent;
            this.point = point;
        }

        public T getPoint() {
            return point;
        }

        @Override
        public int compareTo(Path o) {
            // Unboxes f, so every path gets its f before it is queued.
            return Double.compare(f, o.f);
        }
    }

    /**
     * Whether the node is a goal of the search.
     */
    protected abstract boolean isGoal(T node);

    /**
     * Cost of the step from one node to the next, where path is the path that ends at from.
     */
    protected abstract Double g(Path path, T from, T to);

    /**
     * Estimated cost added to a step from one node to the next.
     */
    protected abstract Double h(T from, T to);

    /**
     * Nodes reachable in one step from the node. The list is read before the next call.
     */
    protected abstract List<T> generateSuccessors(T node);

    /**
     * Searches from the start node; returns the nodes of the path from the start to the goal,
     * start first, or null if no goal is reachable.
     */
    public List<T> compute(T start) {
        PriorityQueue<Path> open = new PriorityQueue<>();
        Map<T, Double> best = new HashMap<>();

        Path root = new Path(null, start);
        root.g = 0.0;
        // The start has no step to estimate, so its f is zero.
        root.f = 0.0;
        open.add(root);

        while (!open.isEmpty()) {
            Path path = open.poll();
            T node = path.getPoint();

            // The goal test is made when a path leaves the queue, not when it is queued, so among
            // queued paths the lowest f reaches the goal first.
            if (isGoal(node)) {
                List<T> ret = new ArrayList<>();
                // Following parents gives the nodes goal first; the list is reversed so the start
                // comes first.
                for (Path p = path; p != null; p = p.parent) {
                    ret.add(p.getPoint());
                }
                Collections.reverse(ret);
                return ret;
            }

            Double known = best.get(node);
            // A node already expanded at an equal or lower f is skipped; best records f, not g.
            if (known != null && known <= path.f) {
                continue;
            }
            best.put(node, path.f);

            // Copied, so the subclass may reuse or change its list on its next call.
            for (T next : new ArrayList<>(generateSuccessors(node))) {
                Path step = new Path(path, next);
                step.g = path.g + g(path, node, next);
                step.f = step.g + h(node, next);
                Double nextKnown = best.get(next);
                // A step whose f is no better than the one recorded for its node is never queued.
                if (nextKnown == null || nextKnown > step.f) {
                    open.add(step);
                }
            }
        }
        // The queue ran out without reaching a goal.
        return null;
    }
}
