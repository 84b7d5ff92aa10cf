package com.garvozo.ignition.gateway.sqltags.history.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Container for information about the historical status of a particular tags.
 * Used during queries for historical data.
 */
public class HistoricalInfoMap extends HashMap<String, HistoricalInfoMap.HistoricalInfo> {
    /**
     * Get the set of scan class ids needed for this query.
     */
    public Set<Integer> getScanClassIdSet() {
        // Collects the distinct scan class ids across every tag entry in every list; an empty map
        // yields an empty set.
        final Set<Integer> ret = new HashSet<Integer>();
        for (List<HistoricalTagInfo> htil : values()) {
            for (HistoricalTagInfo hti : htil)
                ret.add(hti.getSCID());
        }
        return ret;
    }

    public static HistoricalInfo createNewInfo() {
        return new HistoricalInfo();
    }

    public static class HistoricalInfo extends ArrayList<HistoricalTagInfo> {
        /**
         * Starts at the extremes so the first added entry sets both bounds; an empty list reports
         * Long.MAX_VALUE and 0.
         */
        private long minTime = Long.MAX_VALUE;
        private long maxTime = 0;

        /**
         * Only this add keeps the bounds current; entries added through other list methods, or
         * removed, leave minTime and maxTime unchanged.
         */
        public boolean add(HistoricalTagInfo e) {
            boolean ret = super.add(e);
            // getCreatedTime returns a Long that is unboxed here, so an entry with no created time
            // throws a NullPointerException after it has already been added.
            if (e.getCreatedTime() < minTime)
                minTime = e.getCreatedTime();
            if (e.getCreatedTime() > maxTime)
                maxTime = e.getCreatedTime();
            return ret;
        }

        public long getMinTime() {
            return minTime;
        }

        public long getMaxTime() {
            return maxTime;
        }
    }
}
