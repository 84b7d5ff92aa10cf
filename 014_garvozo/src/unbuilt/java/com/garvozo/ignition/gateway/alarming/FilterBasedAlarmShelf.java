/*
 * Shelves alarms by filter rather than by path. Shelve conditions and anti-conditions sit in
 * separate lists in the order they were added. evaluate takes the newest unexpired condition whose
 * filter passes the event, then cancels it if an anti-condition added later also passes. Both
 * public methods synchronize on the shelf list, and evaluate runs cleanup once nextCleanup has
 * passed.
 */
package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class FilterBasedAlarmShelf {
    LinkedList<ShelfCondition> shelf;
    LinkedList<ShelfCondition> antiShelf;
    /**
     * Holds the time after which evaluate runs cleanupShelf; starting at 0 makes the first
     * evaluate clean up.
     */
    long nextCleanup;

    public FilterBasedAlarmShelf() {
        shelf = new LinkedList<>();
        antiShelf = new LinkedList<>();
        nextCleanup = 0;
    }

    public Date register(AlarmFilter filter, int timeoutSeconds) {
        synchronized (shelf) {
            // Are we adding or removing something from the shelf?
            if (timeoutSeconds == 0) {
                // A zero timeout does nothing when the shelf is empty. Otherwise a shelved filter
                // is removed, matched by identity through ShelfCondition.equals. If the filter was
                // not shelved, it is stored as an anti-condition that overrides earlier matching
                // shelvings.
                if (shelf.size() > 0) {
                    // If it's already shelved we undo it; otherwise we apply it as an exception going forward
                    if (!shelf.removeIf(c -> c.equals(filter))) {
                        addCondition(new ShelfCondition(filter, 0), true);
                    }
                }
                return null;
            } else {
                addCondition(new ShelfCondition(filter, timeoutSeconds), false);
                // This date is computed apart from the condition's own exprTime, so the two can
                // differ by a few milliseconds.
                return new Date(System.currentTimeMillis() + timeoutSeconds * 1000L);
            }
        }
    }

    public Date evaluate(AlarmEvent evt) {
        synchronized (shelf) {
            if (System.currentTimeMillis() > nextCleanup) {
                cleanupShelf();
            }
            // Walks newest first, since add appends to the tail.
            Iterator<ShelfCondition> shelfItr = shelf.descendingIterator();
            ShelfCondition match = null;
            while (shelfItr.hasNext()) {
                ShelfCondition c = shelfItr.next();
                if (c.matches(evt)) {
                    match = c;
                    break;
                }
            }
            if (match != null) {
                // Anti-conditions added after the match override it
                shelfItr = antiShelf.descendingIterator();
                while (shelfItr.hasNext()) {
                    ShelfCondition c = shelfItr.next();
                    // The scan stops at the first anti-condition not added after the match; an
                    // equal add time counts as not after.
                    if (c.timeAdded() <= match.timeAdded()) {
                        break;
                    }
                    if (c.filter.passes(evt)) {
                        // Disregard this condition
                        match = null;
                        break;
                    }
                }
            }
            return match == null ? null : new Date(match.expireTime());
        }
    }

    protected void cleanupShelf() {
        long newNextCleanup = Long.MAX_VALUE;

        Iterator<ShelfCondition> itr = shelf.iterator();
        while (itr.hasNext()) {
            ShelfCondition c = itr.next();
            if (c.isExpired()) {
                itr.remove();
            } else if (c.expireTime() < newNextCleanup) {
                newNextCleanup = c.expireTime();
            }
        }
        while (antiShelf.size() > 0) {
            // An anti-condition older than the oldest remaining shelve condition can never
            // override a match, so it is dropped from the head. With an empty shelf, every
            // anti-condition is dropped.
            if ((shelf.size() == 0) || (antiShelf.peek().timeAdded() < shelf.peek().timeAdded())) {
                antiShelf.poll();
            } else {
                break;
            }
        }
    }

    protected void addCondition(ShelfCondition condition, boolean antiCondition) {
        (antiCondition ? antiShelf : shelf).add(condition);
    }

    protected class ShelfCondition {
        AlarmFilter filter;
        long addTime;
        long exprTime;

        public ShelfCondition(AlarmFilter filter, int timeoutSeconds) {
            this.filter = filter;
            addTime = System.currentTimeMillis();
            exprTime = addTime + (timeoutSeconds * 1000L);
        }

        public boolean isExpired() {
            return System.currentTimeMillis() > exprTime;
        }

        public long expireTime() {
            return exprTime;
        }

        public long timeAdded() {
            return addTime;
        }

        public boolean matches(AlarmEvent event) {
            return !isExpired() && filter.passes(event);
        }

        @Override
        public boolean equals(Object obj) {
            // A condition equals only the exact AlarmFilter instance it wraps, which lets register
            // remove by filter.
            return filter == obj;
        }
    }
}
