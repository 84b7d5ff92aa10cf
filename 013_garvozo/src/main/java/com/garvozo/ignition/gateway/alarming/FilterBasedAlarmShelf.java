package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Shelves alarms that match registered filters, each for a limited time.
 */

public class FilterBasedAlarmShelf {

    /**
     * Entries are appended in time order, so the last entry is the newest, and cleanup relies on
     * the first entry being the oldest.
     */
    LinkedList<ShelfCondition> shelf = new LinkedList<ShelfCondition>();

    /**
     * Unshelve records; each one cancels only shelf entries that were added before it.
     */
    LinkedList<ShelfCondition> antiShelf = new LinkedList<ShelfCondition>();

    long nextCleanup = 0;

    public Date register(AlarmFilter filter, int timeoutSeconds) {

        synchronized (shelf) {

            // A timeout of 0 means unshelve. If an entry holds the same filter instance, through
            // ShelfCondition.equals, that entry is dropped directly; otherwise an anti-shelf entry
            // masks broader filters that still match.
            if (timeoutSeconds == 0) {
                if (!shelf.isEmpty() && !shelf.removeIf(c -> c.equals(filter))) {
                    addCondition(new ShelfCondition(filter, 0), true);
                }

                return null;

            }

            addCondition(new ShelfCondition(filter, timeoutSeconds), false);

            // Example: a timeout of 60 gives now + 60000 ms. The long multiplier keeps large
            // timeouts from overflowing int.
            return new Date(System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }

    public Date evaluate(AlarmEvent evt) {

        synchronized (shelf) {
            // Cleanup runs lazily, only once the earliest known expiry has passed. nextCleanup is
            // never written here, so as shown this check passes on every call.
            if (System.currentTimeMillis() > nextCleanup) {
                cleanupShelf();
            }

            // Searching newest first returns the most recent matching shelf, whose expiry is
            // reported.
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

                // A matching anti-shelf entry added after the shelf entry unshelves the alarm
                shelfItr = antiShelf.descendingIterator();

                while (shelfItr.hasNext()) {
                    ShelfCondition c = shelfItr.next();
                    // Anti-shelf entries are in time order, so once one is as old as the match,
                    // every remaining one is older and cannot unshelve it.
                    if (c.timeAdded() <= match.timeAdded()) {
                        break;
                    }

                    if (c.filter.passes(evt)) {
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
            } else {
                if (c.expireTime() < newNextCleanup) {
                    newNextCleanup = c.expireTime();
                }
            }
        }

        // Clean up antishelf -- clear out actions on alarms that weren't shelved
        // in the first place
        while (!antiShelf.isEmpty() &&
                (shelf.isEmpty() || antiShelf.peek().timeAdded() < shelf.peek().timeAdded())) {
            antiShelf.poll();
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
            this.addTime = System.currentTimeMillis();
            this.exprTime = addTime + timeoutSeconds * 1000L;

        }

        /**
         * @return whether the condition has expired
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > exprTime;
        }

        /**
         * @return the expired time
         */
        public long expireTime() {
            return exprTime;
        }

        /**
         * @return the time added
         */
        public long timeAdded() {
            return addTime;
        }

        public boolean matches(AlarmEvent event) {
            return !isExpired() && filter.passes(event);
        }

        @Override
        public boolean equals(Object obj) {
            // Compares against a bare AlarmFilter, not a ShelfCondition, so that
            // shelf.removeIf finds the entry by filter identity.
            return filter == obj;
        }
    }
}
