/*
 * Indexes placed segments by orientation and line value, so a collision check only scans segments
 * on the exact same line.
 */
package com.garvozo.ignition.designer.blockandconnector.routing;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SegmentCollection {

    Multimap<Integer, Segment> hSegs = ArrayListMultimap.create();
    Multimap<Integer, Segment> vSegs = ArrayListMultimap.create();

    void clear() {
        hSegs.clear();
        vSegs.clear();
    }

    Segment findCollision(Segment seg) {
        Multimap<Integer, Segment> map = seg.horiz ? hSegs : vSegs;
        for (Segment test : map.get(seg.value)) {
            if (test.collidesWith(seg)) {
                return test;
            }
        }
        return null;
    }

    void put(Segment seg) {
        Multimap<Integer, Segment> map = seg.horiz ? hSegs : vSegs;
        map.put(seg.value, seg);
        seg.addChangeListener(listener);
    }

    /**
     * Re-keys a registered segment after a notified move, using previousValue to find its old
     * entry. Only segments passed to put are subscribed, so a segment moved before put is filed
     * once, at its final value.
     */
    private final ChangeListener listener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            Segment seg = (Segment) e.getSource();
            Multimap<Integer, Segment> map = seg.horiz ? hSegs : vSegs;
            map.remove(seg.previousValue, seg);
            map.put(seg.value, seg);
        }
    };
}
