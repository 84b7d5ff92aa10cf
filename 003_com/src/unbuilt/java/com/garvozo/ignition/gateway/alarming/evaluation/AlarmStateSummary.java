/*
 * Read-only view of alarm counts by state (active acked, active unacked, cleared unacked,
 * shelved), the highest acked, unacked and active priorities with their names, the latest active
 * time and the evaluation error flags.
 */
package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmPriority;

public interface AlarmStateSummary {

    public Long getMostRecentActiveTime();

    public int getActiveUnacked();

    public int getActiveAcked();

    public int getShelvedCount();

    public boolean hasActive();

    public boolean hasUnacknowledged();

    public int getClearedUnacked();

    public AlarmPriority getHighestUnacked();

    public AlarmPriority getHighestAcked();

    public String getHighestUnackedName();

    public String getHighestAckedName();

    public String getHighestActiveName();
    
    public AlarmPriority getHighestActivePriority();

    public AlarmEvalState getEvaluationStatus();
}
