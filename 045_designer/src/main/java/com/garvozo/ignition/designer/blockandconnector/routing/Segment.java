/*
 * Represents one axis-aligned piece of a routed path whose line position, value, can be shifted
 * sideways within limits set by its neighbouring points. adjust resolves an overlap with another
 * segment by trying unannounced 5-pixel trial moves of either segment. It counts the crossings
 * each would cause and applies the cheapest move with a change notification. SegmentCollection
 * relies on that notification to re-index the moved segment.
 */
package com.garvozo.ignition.designer.blockandconnector.routing;

import com.garvozo.ignition.common.util.AbstractChangeable;

import java.awt.Point;
import java.awt.geom.Line2D;

import org.apache.commons.lang3.math.NumberUtils;

public class Segment extends AbstractChangeable {

    /**
     * Value before the latest setValue, which the collection's listener needs to remove the
     * segment from its old key.
     */
    int previousValue;
    /**
     * The shared coordinate: y for a horizontal segment, x for a vertical one.
     */
    int value;
    boolean horiz;
    boolean locked;

    Point p1;
    Point p2;
    Point prev;
    Point next;

    Segment prevSeg;
    Segment nextSeg;

    public Segment(Point p1, Point p2, Point prev, Point next) {
        this.p1 = p1;
        this.p2 = p2;
        this.prev = prev;
        this.next = next;

        if (p1.x == p2.x) {
            horiz = false;
            value = p1.x;
        } else if (p1.y == p2.y) {
            horiz = true;
            value = p1.y;
        } else {
            throw new IllegalArgumentException("Not orthogonal");
        }
        previousValue = value;
    }

    /**
     * Allowed range for value, spanning the neighbour points' coordinates and 20 either side of
     * the current value. Example for a horizontal segment at 100 with prev.y=60 and next.y=130:
     * min is 60 and max is 130.
     */
    private int min() {
        return horiz ? NumberUtils.min(prev.y, next.y, value - 20) : NumberUtils.min(prev.x, next.x, value - 20);
    }

    private int max() {
        return horiz ? NumberUtils.max(prev.y, next.y, value + 20) : NumberUtils.max(prev.x, next.x, value + 20);
    }

    /**
     * Extent along the segment's own direction.
     */
    private int ext1() {
        return horiz ? Math.min(p1.x, p2.x) : Math.min(p1.y, p2.y);
    }

    private int ext2() {
        return horiz ? Math.max(p1.x, p2.x) : Math.max(p1.y, p2.y);
    }

    /**
     * Overlap requires the same orientation and line with open spans overlapping, so segments that
     * only touch end to end do not collide.
     */
    boolean collidesWith(Segment s) {
        return s.horiz == horiz
                && s.value == value
                && s.ext2() > ext1()
                && s.ext1() < ext2();
    }

    public String toString() {
        return String.format("%s@%d [%d-%d/%d] %s",
                horiz ? "H" : "V",
                value,
                ext1(),
                ext2(),
                ext2() - ext1(),
                locked ? "lock" : "");
    }

    boolean crosses(Segment s) {
        return s == null ? false : Line2D.linesIntersect(p1.x, p1.y, p2.x, p2.y, s.p1.x, s.p1.y, s.p2.x, s.p2.y);
    }

    /**
     * Counts whether this segment crosses s's preceding and following segments, from 0 to 2.
     */
    public int crossCost(Segment s) {
        int cost = 0;
        cost += crosses(s.prevSeg) ? 1 : 0;
        cost += crosses(s.nextSeg) ? 1 : 0;
        return cost;
    }

    /**
     * Moves both endpoints. Because they are shared with adjacent segments, neighbours stretch to
     * follow. previousValue is recorded even when notify is false.
     */
    void setValue(int value, boolean notify) {
        previousValue = this.value;
        this.value = value;
        if (horiz) {
            p1.y = p2.y = value;
        } else {
            p1.x = p2.x = value;
        }
        if (notify) {
            fireStateChanged();
        }
    }

    /**
     * Scores a 5-pixel move right: +1 if value already sits nearer max than min, plus the change
     * in crossings. The trial move uses notify=false and is undone, so the collection never sees
     * it.
     */
    public int rightCost(Segment s) {
        int cost = 0;
        int base = crossCost(s);
        if ((value - min()) > (max() - value)) {
            cost++;
        }
        int orig = value;
        setValue(Math.min(value + 5, max()), false);
        cost += crossCost(s) - base;
        setValue(orig, false);
        return cost;
    }

    public int leftCost(Segment s) {
        int cost = 0;
        int base = crossCost(s);
        if ((value - min()) < (max() - value)) {
            cost++;
        }
        int orig = value;
        setValue(Math.max(value - 5, min()), false);
        cost += crossCost(s) - base;
        setValue(orig, false);
        return cost;
    }

    private boolean adjustLeft(int shift) {
        int oldValue = value;
        int newValue = Math.max(value - shift, min());
        setValue(newValue, true);
        return oldValue != newValue;
    }

    private boolean adjustRight(int shift) {
        int oldValue = value;
        int newValue = Math.min(value + shift, max());
        setValue(newValue, true);
        return oldValue != newValue;
    }

    /**
     * Picks the lowest of four scores, with ties resolved in the order this-left, this-right,
     * other-left, other-right. Returns false when the chosen segment was already at its limit and
     * did not move.
     */
    public boolean adjust(Segment s) {
        int leftCost = leftCost(s);
        int rightCost = rightCost(s);
        int otherLeftCost = s.leftCost(this);
        int otherRightCost = s.rightCost(this);

        if (leftCost <= rightCost && leftCost <= otherLeftCost && leftCost <= otherRightCost) {
            return adjustLeft(5);
        } else if (rightCost <= leftCost && rightCost <= otherLeftCost && rightCost <= otherRightCost) {
            return adjustRight(5);
        } else if (otherLeftCost <= leftCost && otherLeftCost <= rightCost && otherLeftCost <= otherRightCost) {
            return s.adjustLeft(5);
        } else {
            return s.adjustRight(5);
        }
    }
}
