package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmPriority;

import org.jspecify.annotations.Nullable;

/**
 * API for retrieving summarized information about the current state of an alarm evaluator. This may include information such as the most
 * recent active time, the number of unack'd alarms, etc. This isn't intended to be an exhaustive summary, only the most likely
 * information a module would need to make choices about how to display alarm state.
 *
 * There are several different states that are summarized:
 * <ul>
 *     <li>Active - the alarm is active</li>
 *     <li>Acknowledged - the alarm has been acked</li>
 *     <li>Shelved - the alarm is shelved</li>
 * </ul>
 *
 * In most cases the prefix of the method will be "active", though any time a method starts with "cleared", it's presumed that the
 * alarm is no longer active.
 */
public interface AlarmStateSummary {
    /**
     * Null when there is no recorded active time, so callers must check before unboxing.
     */
    @Nullable
    Long getMostRecentActiveTime();

    /**
     * Counts are per state; active acked and active unacked together make up the active alarms,
     * while cleared unacked alarms are counted separately.
     */
    int getActiveUnacked();

    int getActiveAcked();

    int getShelvedCount();

    boolean hasActive();

    boolean hasUnacknowledged();

    int getClearedUnacked();

    /**
     * The priority and name getters below may return null, meaning no alarm exists in that state.
     */
    @Nullable
    AlarmPriority getHighestUnacked();

    @Nullable
    AlarmPriority getHighestAcked();

    @Nullable
    String getHighestUnackedName();

    @Nullable
    String getHighestAckedName();

    @Nullable
    String getHighestActiveName();

    @Nullable
    AlarmPriority getHighestActivePriority();

    @Nullable
    AlarmEvalState getEvaluationStatus();

    int getActiveCountCritical();

    int getActiveCountHigh();

    int getActiveCountMedium();

    int getActiveCountLow();

    int getActiveCountDiagnostic();

    int getUnackCountCritical();

    int getUnackCountHigh();

    int getUnackCountMedium();

    int getUnackCountLow();

    int getUnackCountDiagnostic();

    boolean hasActiveUnackedCritical();

    boolean hasActiveUnackedHigh();

    boolean hasActiveUnackedMedium();

    boolean hasActiveUnackedLow();

    boolean hasActiveUnackedDiagnostic();
}
