/*
 * Declares a read-only summary of alarm state: counts of active acknowledged, active
 * unacknowledged and cleared unacknowledged alarms, the highest priorities with their names, and
 * the most recent active time, which is a nullable Long.
 */
package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmPriority;

public interface AlarmStateSummary {
    public Long getMostRecentActiveTime();
    public int getActiveUnacked();
    public int getActiveAcked();
    public boolean hasActive();
    public boolean hasUnacknowledged();
    public int getClearedUnacked();
    public AlarmPriority getHighestUnacked();
    public AlarmPriority getHighestAcked();
    public String getHighestUnackedName();
    public String getHighestAckedName();
    public String getHighestActiveName();
    public AlarmPriority getHighestActivePriority();
}
