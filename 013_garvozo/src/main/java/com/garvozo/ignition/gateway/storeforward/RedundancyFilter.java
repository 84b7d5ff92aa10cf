/*
 * Decides whether this gateway node may forward stored data, based on a redundancy state snapshot.
 * update must run before canForward gives anything but false, since both read the fields it sets.
 * Forwarding is allowed with full history, or on a partial-history backup that has decided it is
 * not active and has a known master start time.
 */
package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.HistoryLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;

import java.util.Date;

public class RedundancyFilter {

    /**
     * This is set only for a partial-history backup that has a positive master start time; in
     * every other case it is null.
     */
    private Date masterStart;
    private RedundancyState state;
    private final RedundancyManager redundancyManager;

    public RedundancyFilter(RedundancyManager redundancyManager) {
        this.redundancyManager = redundancyManager;
    }

    public void update() {
        final Long masterStartTime = redundancyManager.getMasterStartTime();
        state = redundancyManager.getCurrentState();

        if (state.getRole() == NodeRole.Backup
            && state.getHistoryLevel() == HistoryLevel.Partial
            && masterStartTime != null && masterStartTime > 0)
        {
            masterStart = new Date(masterStartTime);
        } else {
            masterStart = null;
        }
    }

    public boolean canForward() {
        if (state == null) {
            return false;
        } else {
            // Undecided is excluded, so a node that has not yet settled its activity level is not
            // treated as inactive.
            boolean decidedInactive = (state.getActivityLevel() != ActivityLevel.Undecided
                && state.getActivityLevel() != ActivityLevel.Active);

            return state.getHistoryLevel() == HistoryLevel.Full
                || (masterStart != null && decidedInactive);
        }
    }

    public Date getMasterStartTime() {
        return masterStart;
    }
}
