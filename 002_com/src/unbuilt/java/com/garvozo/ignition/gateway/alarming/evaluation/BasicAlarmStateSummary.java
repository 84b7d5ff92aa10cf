/*
 * Combines alarm counts, the highest acknowledged and unacknowledged priorities with their alarm
 * names, and the latest active timestamp into one mutable summary. Two static factories build it:
 * fromEvents sorts raw alarm events by acked and cleared state, and fromStates merges existing
 * summaries by adding their counts and keeping the highest priorities and the latest time. Setters
 * and the update methods let a caller keep a summary current by hand. The highest-active accessors
 * compare the acked and unacked priorities each time they are read, and equals and hashCode cover
 * all eight fields.
 */
package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;

import java.util.List;

public class BasicAlarmStateSummary implements AlarmStateSummary {
    /**
     * Counters start at zero and the priority, name and time fields start at null, so an empty
     * list given to either factory yields a summary with no active or unacknowledged alarms and
     * null priorities.
     */
    int activeUnacked = 0;
    int activeAcked = 0;
    int clearedUnacked = 0;
    AlarmPriority highestUnacked = null;
    AlarmPriority highestAcked = null;
    String highestUnackedName = null;
    String highestAckedName = null;
    Long mostRecentActive = null;
    
    public static AlarmStateSummary fromStates(List<AlarmStateSummary> summaries) {
        BasicAlarmStateSummary ret = new BasicAlarmStateSummary();
        for (AlarmStateSummary state : summaries) {
            ret.activeUnacked += state.getActiveUnacked();
            ret.activeAcked += state.getActiveAcked();
            ret.clearedUnacked += state.getClearedUnacked();
            
            // A priority replaces the current one only when the current is null or the new one is
            // strictly higher, so on a tie the earlier summary's name stays: for incoming acked
            // priorities 2, 3, 3 the name from the first 3 is kept. While the current priority is
            // null, a summary whose priority is null is also copied, along with its name.
            if (ret.highestAcked == null || (state.getHighestAcked() != null &&  ret.highestAcked.getIntValue() < state.getHighestAcked().getIntValue())) {
                ret.highestAcked = state.getHighestAcked();
                ret.highestAckedName = state.getHighestAckedName();
            }
            
            if (ret.highestUnacked == null || (state.getHighestUnacked() != null && ret.highestUnacked.getIntValue() < state.getHighestUnacked().getIntValue())) {
                ret.highestUnacked = state.getHighestUnacked();
                ret.highestUnackedName = state.getHighestUnackedName();
            }
            
            // Summaries with no active time are skipped, so the result holds the largest non-null
            // time, or null if none has one.
            if (state.getMostRecentActiveTime() != null) {
                if (ret.mostRecentActive == null || ret.mostRecentActive < state.getMostRecentActiveTime()) {
                    ret.mostRecentActive = state.getMostRecentActiveTime();
                }
            }
        }
        return ret;
    }
    
    public static AlarmStateSummary fromEvents(List<AlarmEvent> events) {
        BasicAlarmStateSummary ret = new BasicAlarmStateSummary();
        for (AlarmEvent evt : events) {
            // Events fall into three buckets: acked and active, unacked and cleared, and unacked
            // and active. Acked events that are already cleared are not counted at all.
            if (evt.isAcked()) {
                if (!evt.isCleared()) {
                    ret.activeAcked++;
                    
                    // Only active events take part in priority and time tracking, and because the
                    // comparison is strict the first event wins a tie.
                    if (ret.highestAcked == null || ret.highestAcked.getIntValue() < evt.getPriority().getIntValue()) {
                        ret.highestAcked = evt.getPriority();
                        ret.highestAckedName = evt.getName();
                    }
                    
                    if (ret.mostRecentActive == null || ret.mostRecentActive < evt.getActiveData().getTimestamp()) {
                        ret.mostRecentActive = evt.getActiveData().getTimestamp();
                    }
                }
            } else {
                if (evt.isCleared()) {
                    // A cleared unacknowledged event only raises this counter and leaves the
                    // priorities and the active time alone.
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
        
        return ret;
    }
    
    @Override
    public Long getMostRecentActiveTime() {
        return mostRecentActive;
    }
    
    @Override
    public int getActiveUnacked() {
        return activeUnacked;
    }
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
    public boolean hasActive() {
        // Cleared alarms are excluded here, while hasUnacknowledged counts both active and cleared
        // unacknowledged alarms.
        return activeAcked+activeUnacked > 0;
    }
    
    @Override
    public boolean hasUnacknowledged() {
        return activeUnacked+clearedUnacked > 0;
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
     * Sets the priority and the name together without comparing them to the current value, so the
     * caller decides whether the new priority is higher.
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
        // A null priority counts as -1. Because the test is strictly greater, a tie goes to the
        // unacked name: acked 3 against unacked 3 returns highestUnackedName, and if both
        // priorities are null the unacked name is returned too.
        int highAckPrio = highestAcked == null ? -1 : highestAcked.getIntValue();
        int highUnAckPrio = highestUnacked == null ? -1 : highestUnacked.getIntValue();
        return highAckPrio > highUnAckPrio ? highestAckedName : highestUnackedName;
    }
    
    @Override
    public AlarmPriority getHighestActivePriority() {
        // Unlike the name lookup, a tie here returns the acked priority. When the acked priority
        // is null, the unacked one is returned, and it may itself be null.
        if (highestAcked != null && (highestUnacked == null || highestUnacked.getIntValue() <= highestAcked.getIntValue()))
            return highestAcked;
        else
            return highestUnacked;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same eight fields that equals compares, using the usual multiply-by-31
        // scheme, so equal summaries get equal hashes.
        result = prime * result + activeAcked;
        result = prime * result + activeUnacked;
        result = prime * result + clearedUnacked;
        result = prime * result + ((highestAcked == null) ? 0 : highestAcked.hashCode());
        result = prime * result + ((highestAckedName == null) ? 0 : highestAckedName.hashCode());
        result = prime * result + ((highestUnacked == null) ? 0 : highestUnacked.hashCode());
        result = prime * result + ((highestUnackedName == null) ? 0 : highestUnackedName.hashCode());
        result = prime * result + ((mostRecentActive == null) ? 0 : mostRecentActive.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        BasicAlarmStateSummary other = (BasicAlarmStateSummary) obj;
        if (activeAcked != other.activeAcked) return false;
        if (activeUnacked != other.activeUnacked) return false;
        if (clearedUnacked != other.clearedUnacked) return false;
        // Priorities are compared by reference with !=, while the names and the active time use
        // equals with explicit null checks.
        if (highestAcked != other.highestAcked) return false;
        if (highestAckedName == null) {
            if (other.highestAckedName != null) return false;
        } else if (!highestAckedName.equals(other.highestAckedName)) return false;
        if (highestUnacked != other.highestUnacked) return false;
        if (highestUnackedName == null) {
            if (other.highestUnackedName != null) return false;
        } else if (!highestUnackedName.equals(other.highestUnackedName)) return false;
        if (mostRecentActive == null) {
            if (other.mostRecentActive != null) return false;
        } else if (!mostRecentActive.equals(other.mostRecentActive)) return false;
        return true;
    }
}
