package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.TypeUtilities;

/**
 * A flavor represents a specific type of history data.
 */
public class HistoryFlavor {

    /**
     * Flavor used by tag value history data.
     */
    public final static HistoryFlavor SQLTAG = new HistoryFlavor("__sqltaghistory__");

    private String uid;

    /**
     * Two flavors with equal uids are equal.
     */
    public HistoryFlavor(String uid) {
        this.uid = uid;
    }

    /**
     * Indicates whether this flavor can be handled by the one provided.
     * The common implementation is by equality.
     */
    public boolean isCompatible(HistoryFlavor flavor) {
        return this.equals(flavor);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof HistoryFlavor)) {
            return false;
        } else {
            // Equal when both are the same instance or their uid strings match.
            return this == obj || TypeUtilities.equals(uid, ((HistoryFlavor) obj).uid);
        }
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }
}
