/*
 * Concrete alarm state summary, built either by folding other summaries together or by classifying
 * alarm events. Both factories start from a zeroed instance and accumulate counts, the highest
 * acked and unacked priorities with the name that first reached each, the latest active timestamp,
 * and OR-combined evaluation flags. Derived queries such as hasActive and the highest-active pair
 * read only these fields, and setters can overwrite single fields afterward without recomputing
 * the others.
 */
package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;

import java.util.List;

public class BasicAlarmStateSummary implements AlarmStateSummary {

    /**
     * Counts per alarm category, zero until a factory adds to them.
     */
    int activeUnacked = 0;
    int activeAcked = 0;
    int clearedUnacked = 0;
    int shelvedCount = 0;
    /**
     * Highest priority seen per acknowledgement state, with its alarm name; null when no alarm of
     * that kind was counted.
     */
    AlarmPriority highestUnacked = null;
    AlarmPriority highestAcked = null;
    String highestUnackedName = null;
    String highestAckedName = null;
    /**
     * Latest active timestamp, null until an active alarm or summary supplies one.
     */
    Long mostRecentActive = null;
    /**
     * Raw AlarmEvalState bits: COMPILE_ERRORS (1) OR BOUND_PROP_EXEC_ERRORS (2) gives 3.
     */
    int evalState = 0;

    /**
     * Private, so instances come from fromStates or fromEvents.
     */
    private BasicAlarmStateSummary() {}

    /**
     * Merges summaries by summing counts, keeping the strictly highest priority per kind, taking
     * the latest active time and OR-ing evaluation flags; a null list yields an all-zero summary.
     */
    public static AlarmStateSummary fromStates(List<AlarmStateSummary> states) {
        BasicAlarmStateSummary ret = new BasicAlarmStateSummary();
        if (states != null) {
            for (AlarmStateSummary state : states) {
                ret.activeUnacked += state.getActiveUnacked();
                ret.activeAcked += state.getActiveAcked();
                ret.clearedUnacked += state.getClearedUnacked();
                ret.shelvedCount += state.getShelvedCount();
                // A summary whose priority is null never displaces one already set; priorities
                // with int values 2 then 3 end at 3 with the second summary's name, while two at 2
                // keep the first.
                if (ret.highestAcked == null || 
                        (state.getHighestAcked() != null && ret.highestAcked.getIntValue() < state.getHighestAcked().getIntValue())) {
                    ret.highestAcked = state.getHighestAcked();
                    ret.highestAckedName = state.getHighestAckedName();
                }
                if (ret.highestUnacked == null || 
                        (state.getHighestUnacked() != null && ret.highestUnacked.getIntValue() < state.getHighestUnacked().getIntValue())) {
                    ret.highestUnacked = state.getHighestUnacked();
                    ret.highestUnackedName = state.getHighestUnackedName();
                }
                if (state.getMostRecentActiveTime() != null &&
                        (ret.mostRecentActive == null || ret.mostRecentActive < state.getMostRecentActiveTime())) {
                    ret.mostRecentActive = state.getMostRecentActiveTime();
                }
                // Each element must return a non-null evaluation status, since rawValue is called
                // on it directly.
                ret.evalState = ret.evalState | state.getEvaluationStatus().rawValue();
            }
        }
        return ret;
    }

    /**
     * Classifies each event once, with shelving checked first, so a shelved alarm counts only as
     * shelved whatever its ack or clear state; the list and evalState must be non-null.
     */
    public static AlarmStateSummary fromEvents(List<AlarmEvent> events, AlarmEvalState evalState) {
        BasicAlarmStateSummary ret = new BasicAlarmStateSummary();
        for (AlarmEvent evt : events) {
            if (evt.isShelved()) {
                ret.shelvedCount++;
            } else if (evt.isAcked()) {
                // An acked event that is cleared matches no branch and is counted nowhere.
                if (!evt.isCleared()) {
                    ret.activeAcked++;
                    // Strict comparison keeps the first event at a given priority, so later events
                    // of equal priority leave the name unchanged.
                    if (ret.highestAcked == null || ret.highestAcked.getIntValue() < evt.getPriority().getIntValue()) {
                        ret.highestAcked = evt.getPriority();
                        ret.highestAckedName = evt.getName();
                    }
                    if (ret.mostRecentActive == null || ret.mostRecentActive < evt.getActiveData().getTimestamp()) {
                        ret.mostRecentActive = evt.getActiveData().getTimestamp();
                    }
                }
            } else {
                // One shelved event, one acked active, one unacked cleared and one unacked active
                // give shelved 1, activeAcked 1, clearedUnacked 1, activeUnacked 1.
                if (evt.isCleared()) {
                    ret.clearedUnacked++;
                } else {
                    ret.activeUnacked++;
                    if (ret.highestUnacked == null || ret.highestUnacked.getIntValue() < evt.getPriority().getIntValue()) {
                        ret.highestUnacked = evt.getPriority();
                        ret.highestUnackedName = evt.getName();
                    }
                    if (ret.mostRecentActive == null || ret.mostRecentActive < evt.getActiveData().getTimestamp()) {
                        ret.mostRecentActive = evt.getActiveData().getTimestamp();
                    }
                }
            }
        }
        // Since evalState starts at 0, this copies the supplied flags.
        ret.evalState = ret.evalState | evalState.rawValue();
        return ret;
    }

    @Override
    public AlarmEvalState getEvaluationStatus() {
        // Builds a new flags object from the stored bits on every call.
        return new AlarmEvalState(evalState);
    }

    @Override
    public Long getMostRecentActiveTime() {
        return mostRecentActive;
    }

    @Override
    public int getActiveUnacked() {
        return activeUnacked;
    }

    /**
     * Setters change only their own field; hasActive and hasUnacknowledged follow the new counts,
     * but the highest-priority fields are not recomputed.
     */
    public void setActiveUnacked(int activeUnacked) {
        this.activeUnacked = activeUnacked;
    }

    @Override
    public int getActiveAcked() {
        return activeAcked;
    }

    public void setActiveAcked(int activeAcked) {
        this.activeAcked = activeAcked;
    }

    @Override
    public int getShelvedCount() {
        return shelvedCount;
    }

    public void setShelvedCount(int shelvedCount) {
        this.shelvedCount = shelvedCount;
    }

    @Override
    public boolean hasActive() {
        // Shelved and cleared-unacked alarms do not count as active.
        return (activeAcked+activeUnacked) > 0;
    }

    @Override
    public boolean hasUnacknowledged() {
        // Counts unacknowledged alarms whether active or cleared; acked and shelved ones are
        // excluded.
        return (activeUnacked+clearedUnacked) > 0;
    }

    @Override
    public int getClearedUnacked() {
        return clearedUnacked;
    }

    public void setClearedUnacked(int clearedUnacked) {
        this.clearedUnacked = clearedUnacked;
    }

    @Override
    public AlarmPriority getHighestUnacked() {
        return highestUnacked;
    }

    public void setHighestUnacked(AlarmPriority highestUnacked) {
        this.highestUnacked = highestUnacked;
    }

    @Override
    public AlarmPriority getHighestAcked() {
        return highestAcked;
    }

    public void setHighestAcked(AlarmPriority highestAcked) {
        this.highestAcked = highestAcked;
    }

    @Override
    public String getHighestUnackedName() {
        return highestUnackedName;
    }

    public void setHighestUnackedName(String highestUnackedName) {
        this.highestUnackedName = highestUnackedName;
    }

    @Override
    public String getHighestAckedName() {
        return highestAckedName;
    }

    public void setHighestAckedName(String highestAckedName) {
        this.highestAckedName = highestAckedName;
    }

    /**
     * Overwrites priority and name together without comparing against the current value.
     */
    public void updateHighestAcked(String name, AlarmPriority prio) {
        this.highestAcked = prio;
        this.highestAckedName = name;
    }

    public void updateHighestUnacked(String name, AlarmPriority prio) {
        this.highestUnacked = prio;
        this.highestUnackedName = name;
    }

    @Override
    public String getHighestActiveName() {
        // Acked wins ties: acked 2 with unacked 2 gives the acked name, while unacked 3 gives the
        // unacked one; when both are null, the unacked name, possibly null, is returned.
        if (highestAcked != null) {
            if (highestUnacked == null || highestUnacked.getIntValue() <= highestAcked.getIntValue()) {
                return highestAckedName;
            }
        }
        return highestUnackedName;
    }
    
    @Override
    public AlarmPriority getHighestActivePriority() {
        // Uses the same condition as getHighestActiveName, so the returned priority and name
        // always come from the same side.
        if (highestAcked != null) {
            if (highestUnacked == null || highestUnacked.getIntValue() <= highestAcked.getIntValue()) {
                return highestAcked;
            }
        }
        return highestUnacked;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares and leaves out shelvedCount, so the two stay
        // consistent.
        final int prime = 31;
        int result = 1;
        result = prime * result + activeAcked;
        result = prime * result + activeUnacked;
        result = prime * result + clearedUnacked;
        result = prime * result + ((highestAcked == null) ? 0 : highestAcked.hashCode());
        result = prime * result + ((highestAckedName == null) ? 0 : highestAckedName.hashCode());
        result = prime * result + ((highestUnacked == null) ? 0 : highestUnacked.hashCode());
        result = prime * result + ((highestUnackedName == null) ? 0 : highestUnackedName.hashCode());
        result = prime * result + ((mostRecentActive == null) ? 0 : mostRecentActive.hashCode());
        result = prime * result + evalState;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class; shelvedCount is not compared, so summaries that differ
        // only in shelved count are equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BasicAlarmStateSummary other = (BasicAlarmStateSummary) obj;
        if (activeAcked != other.activeAcked) {
            return false;
        }
        if (activeUnacked != other.activeUnacked) {
            return false;
        }
        if (clearedUnacked != other.clearedUnacked) {
            return false;
        }
        // Priorities are compared by identity rather than by equals.
        if (highestAcked != other.highestAcked) {
            return false;
        }
        if (highestAckedName == null) {
            if (other.highestAckedName != null) {
                return false;
            }
        } else if (!highestAckedName.equals(other.highestAckedName)) {
            return false;
        }
        if (highestUnacked != other.highestUnacked) {
            return false;
        }
        if (highestUnackedName == null) {
            if (other.highestUnackedName != null) {
                return false;
            }
        } else if (!highestUnackedName.equals(other.highestUnackedName)) {
            return false;
        }
        if (mostRecentActive == null) {
            if (other.mostRecentActive != null) {
                return false;
            }
        } else if (!mostRecentActive.equals(other.mostRecentActive)) {
            return false;
        }
        if (evalState != other.evalState) {
            return false;
        }
        return true;
    }
}
