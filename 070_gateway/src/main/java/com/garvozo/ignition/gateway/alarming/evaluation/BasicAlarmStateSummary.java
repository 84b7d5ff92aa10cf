/*
 * Summarizes a set of alarms as counts, highest priorities with their alarm names, the newest
 * activation time, an evaluation bit mask and per-priority flags. fromEvents builds a summary from
 * raw alarm events by sorting each one into shelved, active (acked or not) or cleared-but-unacked
 * buckets. fromStates merges several summaries: it adds the counts, keeps the larger priority and
 * the later time, and ORs the bits and flags together. Both factories start from an all-zero,
 * all-null instance. The public setters and update methods overwrite single fields without
 * recomputing the fields that depend on them.
 */
package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;

import java.util.List;
import java.util.Objects;

/**
 * Merged summaries from fromStates can feed back into fromStates, so summaries roll up level by
 * level.
 */
public class BasicAlarmStateSummary implements AlarmStateSummary {
    /**
     * Active and not yet acknowledged. Together with activeAcked it drives hasActive; together
     * with clearedUnacked it drives hasUnacknowledged.
     */
    private int activeUnacked = 0;
    private int activeAcked = 0;
    /**
     * Alarms that have cleared but are still unacknowledged; they are no longer active, so they
     * take no part in the active counts or flags.
     */
    private int clearedUnacked = 0;
    private int shelvedCount = 0;
    /**
     * In fromEvents this covers both active-unacked and cleared-unacked alarms, while highestAcked
     * covers only active alarms that were acked.
     */
    private AlarmPriority highestUnacked = null;
    private AlarmPriority highestAcked = null;
    private String highestUnackedName = null;
    private String highestAckedName = null;
    /**
     * Highest priority among all active, unshelved alarms regardless of ack state; null when none
     * were active.
     */
    private AlarmPriority highestActivePriority = null;
    private String highestActiveName = null;
    /**
     * Epoch-style long taken from the active data of each active alarm; larger means more recent,
     * and it stays null when nothing was active.
     */
    private Long mostRecentActive = null;

    /**
     * Raw bit mask of AlarmEvalState values, combined by OR so that a bit set by any source stays
     * set.
     */
    private int evalState = 0;
    /**
     * Per-priority active counts include acked and unacked alarms, so activeCountHigh equals the
     * acked plus unacked active High alarms.
     */
    private int activeCountCritical = 0;
    private int activeCountHigh = 0;
    private int activeCountMedium = 0;
    private int activeCountLow = 0;
    private int activeCountDiagnostic = 0;
    /**
     * Per-priority unack counts include cleared-unacked alarms as well as active-unacked ones.
     */
    private int unackCountCritical = 0;
    private int unackCountHigh = 0;
    private int unackCountMedium = 0;
    private int unackCountLow = 0;
    private int unackCountDiagnostic = 0;

    /**
     * Set only by active, unacknowledged alarms, so unackCountCritical can be above zero while
     * hasActiveUnackedCritical is false if every unacked Critical alarm has cleared.
     */
    private boolean hasActiveUnackedCritical = false;
    private boolean hasActiveUnackedHigh = false;
    private boolean hasActiveUnackedMedium = false;
    private boolean hasActiveUnackedLow = false;
    private boolean hasActiveUnackedDiagnostic = false;

    /**
     * Private so that instances come only from the two factories, which both start from these zero
     * and null defaults.
     */
    private BasicAlarmStateSummary() {

    }

    /**
     * A null list yields the empty summary: zero counts, null priorities, names and time, and an
     * evaluation mask of 0.
     */
    public static AlarmStateSummary fromStates(List<AlarmStateSummary> states) {
        BasicAlarmStateSummary ret = new BasicAlarmStateSummary();

        if ( states != null ) {
            for ( AlarmStateSummary state : states ) {
                ret.activeUnacked += state.getActiveUnacked();
                ret.activeAcked += state.getActiveAcked();
                ret.clearedUnacked += state.getClearedUnacked();
                ret.shelvedCount += state.getShelvedCount();
                ret.activeCountCritical += state.getActiveCountCritical();
                ret.activeCountHigh += state.getActiveCountHigh();
                ret.activeCountMedium += state.getActiveCountMedium();
                ret.activeCountLow += state.getActiveCountLow();
                ret.activeCountDiagnostic += state.getActiveCountDiagnostic();
                ret.unackCountCritical += state.getUnackCountCritical();
                ret.unackCountHigh += state.getUnackCountHigh();
                ret.unackCountMedium += state.getUnackCountMedium();
                ret.unackCountLow += state.getUnackCountLow();
                ret.unackCountDiagnostic += state.getUnackCountDiagnostic();

                // Replaces only on a strictly higher int value, so a later child of equal priority
                // keeps the earlier name. While the running value is still null, the child's value
                // and name are taken even if they are null too.
                if ( ret.highestAcked == null || ( state.getHighestAcked() != null && ret.highestAcked.getIntValue() < state.getHighestAcked().getIntValue() ) ) {
                    ret.highestAcked = state.getHighestAcked();
                    ret.highestAckedName = state.getHighestAckedName();
                }

                if ( ret.highestUnacked == null || ( state.getHighestUnacked() != null && ret.highestUnacked.getIntValue() < state.getHighestUnacked().getIntValue() ) ) {
                    ret.highestUnacked = state.getHighestUnacked();
                    ret.highestUnackedName = state.getHighestUnackedName();
                }

                // The same strict comparison as above: ties keep the first child's name.
                if ( ret.getHighestActivePriority() == null || (
                    state.getHighestActivePriority() != null &&
                    ret.highestActivePriority.getIntValue() < state.getHighestActivePriority().getIntValue()
                ) ) {
                    ret.highestActivePriority = state.getHighestActivePriority();
                    ret.highestActiveName = state.getHighestActiveName();
                }

                // Children with no active time are skipped; otherwise the larger timestamp wins,
                // so children at 100 and 250 give 250.
                if ( state.getMostRecentActiveTime() != null && ( ret.mostRecentActive == null || ret.mostRecentActive < state.getMostRecentActiveTime() ) ) {
                    ret.mostRecentActive = state.getMostRecentActiveTime();
                }

                // Merges bits, so children with raw values 1 and 2 give 3.
                ret.evalState |= state.getEvaluationStatus().rawValue();
                // A flag ends up true if any child has it.
                ret.hasActiveUnackedCritical |= state.hasActiveUnackedCritical();
                ret.hasActiveUnackedHigh |= state.hasActiveUnackedHigh();
                ret.hasActiveUnackedMedium |= state.hasActiveUnackedMedium();
                ret.hasActiveUnackedLow |= state.hasActiveUnackedLow();
                ret.hasActiveUnackedDiagnostic |= state.hasActiveUnackedDiagnostic();
            }
        }

        return ret;
    }

    /**
     * events must not be null, because the for-each loop dereferences it. The evalState is stored
     * as given, not derived from the events.
     */
    public static AlarmStateSummary fromEvents(List<AlarmEvent> events, AlarmEvalState evalState) {
        BasicAlarmStateSummary ret = new BasicAlarmStateSummary();

        for ( AlarmEvent evt : events ) {
            // Shelving is checked first, so a shelved alarm counts only toward shelvedCount,
            // whatever its active or ack state.
            if ( evt.isShelved() ) {
                ret.shelvedCount++;
            } else if (! evt.isCleared() ) {
                // The first alarm seen at the top priority keeps its name, because only a strictly
                // higher int value replaces it.
                if ( ret.highestActivePriority == null || ret.highestActivePriority.getIntValue() < evt.getPriority().getIntValue() ) {
                    ret.highestActivePriority = evt.getPriority();
                    ret.highestActiveName = evt.getName();
                }

                // Only active alarms update the time, so a summary with only cleared or shelved
                // alarms keeps it null.
                if ( ret.mostRecentActive == null || ret.mostRecentActive < evt.getActiveData().getTimestamp() ) {
                    ret.mostRecentActive = evt.getActiveData().getTimestamp();
                }

                // Ack status splits active alarms: acked ones update activeAcked and highestAcked,
                // unacked ones update activeUnacked, highestUnacked and the per-priority unack
                // count and flag.
                if ( evt.isAcked() ) {
                    ret.activeAcked++;
                    if ( ret.highestAcked == null || ret.highestAcked.getIntValue() < evt.getPriority().getIntValue() ) {
                        ret.highestAcked = evt.getPriority();
                        ret.highestAckedName = evt.getName();
                    }
                } else {
                    ret.activeUnacked++;
                    if ( ret.highestUnacked == null || ret.highestUnacked.getIntValue() < evt.getPriority().getIntValue() ) {
                        ret.highestUnacked = evt.getPriority();
                        ret.highestUnackedName = evt.getName();
                    }

                    // A priority outside the five handled values throws and aborts the whole
                    // summary, and none is returned.
                    switch ( evt.getPriority() ) {
                        case Critical:
                            ret.unackCountCritical++;
                            ret.hasActiveUnackedCritical = true;
                            break;
                        case High:
                            ret.unackCountHigh++;
                            ret.hasActiveUnackedHigh = true;
                            break;
                        case Medium:
                            ret.unackCountMedium++;
                            ret.hasActiveUnackedMedium = true;
                            break;
                        case Low:
                            ret.unackCountLow++;
                            ret.hasActiveUnackedLow = true;
                            break;
                        case Diagnostic:
                            ret.unackCountDiagnostic++;
                            ret.hasActiveUnackedDiagnostic = true;
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown priority: " + evt.getPriority() );
                    }
                }

                // Runs for every active alarm after the ack split, so each one adds to exactly one
                // active count per priority.
                switch ( evt.getPriority() ) {
                    case Critical:
                        ret.activeCountCritical++;
                        break;
                    case High:
                        ret.activeCountHigh++;
                        break;
                    case Medium:
                        ret.activeCountMedium++;
                        break;
                    case Low:
                        ret.activeCountLow++;
                        break;
                    case Diagnostic:
                        ret.activeCountDiagnostic++;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown priority: " + evt.getPriority() );
                }
            } else if (! evt.isAcked() ) {
                ret.clearedUnacked++;
                if ( ret.highestUnacked == null || ret.highestUnacked.getIntValue() < evt.getPriority().getIntValue() ) {
                    ret.highestUnacked = evt.getPriority();
                    ret.highestUnackedName = evt.getName();
                }

                switch ( evt.getPriority() ) {
                    case Critical:
                        ret.unackCountCritical++;
                        break;
                    case High:
                        ret.unackCountHigh++;
                        break;
                    case Medium:
                        ret.unackCountMedium++;
                        break;
                    case Low:
                        ret.unackCountLow++;
                        break;
                    case Diagnostic:
                        ret.unackCountDiagnostic++;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown priority: " + evt.getPriority() );
                }
            }
        }

        // The mask starts at 0, so after this it equals evalState.rawValue().
        ret.evalState |= evalState.rawValue();

        return ret;
    }

    @Override
    public AlarmEvalState getEvaluationStatus() {
        // A new AlarmEvalState is built from the stored bits on each call.
        return new AlarmEvalState(evalState);
    }

    @Override
    public int getActiveCountCritical() {
        return activeCountCritical;
    }

    @Override
    public int getActiveCountHigh() {
        return activeCountHigh;
    }

    @Override
    public int getActiveCountMedium() {
        return activeCountMedium;
    }

    @Override
    public int getActiveCountLow() {
        return activeCountLow;
    }

    @Override
    public int getActiveCountDiagnostic() {
        return activeCountDiagnostic;
    }

    @Override
    public int getUnackCountCritical() {
        return unackCountCritical;
    }

    @Override
    public int getUnackCountHigh() {
        return unackCountHigh;
    }

    @Override
    public int getUnackCountMedium() {
        return unackCountMedium;
    }

    @Override
    public int getUnackCountLow() {
        return unackCountLow;
    }

    @Override
    public int getUnackCountDiagnostic() {
        return unackCountDiagnostic;
    }

    @Override
    public boolean hasActiveUnackedCritical() {
        return hasActiveUnackedCritical;
    }

    @Override
    public boolean hasActiveUnackedHigh() {
        return hasActiveUnackedHigh;
    }

    @Override
    public boolean hasActiveUnackedMedium() {
        return hasActiveUnackedMedium;
    }

    @Override
    public boolean hasActiveUnackedLow() {
        return hasActiveUnackedLow;
    }

    @Override
    public boolean hasActiveUnackedDiagnostic() {
        return hasActiveUnackedDiagnostic;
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
     * Overwrites the total only; per-priority counts, flags and highest-priority fields are left
     * as they were, though hasActive and hasUnacknowledged follow the new value.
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
        // Shelved and cleared-unacked alarms do not count, so a summary with only cleared-unacked
        // alarms returns false here.
        return (activeAcked + activeUnacked) > 0;
    }

    @Override
    public boolean hasUnacknowledged() {
        // Counts cleared alarms too, so it can be true while hasActive is false.
        return (activeUnacked + clearedUnacked) > 0;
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
     * Sets both values with no comparison, unlike the factories, which keep the higher priority.
     */
    public void updateHighestAcked(String name, AlarmPriority prio) {
        this.highestAcked = prio;
        this.highestAckedName = name;
    }

    /**
     * Same unconditional overwrite for the unacked pair.
     */
    public void updateHighestUnacked(String name, AlarmPriority prio) {
        this.highestUnacked = prio;
        this.highestUnackedName = name;
    }

    @Override
    public String getHighestActiveName() {
        return highestActiveName;
    }

    @Override
    public AlarmPriority getHighestActivePriority() {
        return highestActivePriority;
    }

    /**
     * Mixes every field with multiplier 31. Booleans map to 1231 or 1237, as Boolean.hashCode
     * does. It covers the same state that equals compares, so equal summaries hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + activeAcked;
        result = prime * result + activeUnacked;
        result = prime * result + clearedUnacked;
        result = prime * result + ((highestAcked == null) ? 0 : highestAcked.hashCode());
        result = prime * result + ((highestAckedName == null) ? 0 : highestAckedName.hashCode());
        result = prime * result + ((highestUnacked == null) ? 0 : highestUnacked.hashCode());
        result = prime * result + ((highestUnackedName == null) ? 0 : highestUnackedName.hashCode());
        result = prime * result + ((highestActivePriority == null) ? 0 : highestActivePriority.hashCode());
        result = prime * result + ((highestActiveName == null) ? 0 : highestActiveName.hashCode());
        result = prime * result + ((mostRecentActive == null) ? 0 : mostRecentActive.hashCode());
        result = prime * result + evalState;
        result = prime * result + shelvedCount;
        result = prime * result + (hasActive() ? 1231 : 1237);
        result = prime * result + (hasUnacknowledged() ? 1231 : 1237);
        result = prime * result + activeCountCritical;
        result = prime * result + activeCountHigh;
        result = prime * result + activeCountMedium;
        result = prime * result + activeCountLow;
        result = prime * result + activeCountDiagnostic;
        result = prime * result + unackCountCritical;
        result = prime * result + unackCountHigh;
        result = prime * result + unackCountMedium;
        result = prime * result + unackCountLow;
        result = prime * result + unackCountDiagnostic;
        result = prime * result + (hasActiveUnackedCritical() ? 1231 : 1237);
        result = prime * result + (hasActiveUnackedHigh() ? 1231 : 1237);
        result = prime * result + (hasActiveUnackedMedium() ? 1231 : 1237);
        result = prime * result + (hasActiveUnackedLow() ? 1231 : 1237);
        result = prime * result + (hasActiveUnackedDiagnostic() ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so instances of a subclass never equal a BasicAlarmStateSummary.
        if (getClass() != obj.getClass())
            return false;
        BasicAlarmStateSummary other = (BasicAlarmStateSummary) obj;
        // The derived checks hasActive and hasUnacknowledged follow from the counts already
        // compared, so they cannot change the result once those counts match.
        return activeAcked == other.activeAcked
                && activeUnacked == other.activeUnacked
                && clearedUnacked == other.clearedUnacked
                && Objects.equals(highestAcked, other.highestAcked)
                && Objects.equals(highestAckedName, other.highestAckedName)
                && Objects.equals(highestUnacked, other.highestUnacked)
                && Objects.equals(highestUnackedName, other.highestUnackedName)
                && Objects.equals(highestActivePriority, other.highestActivePriority)
                && Objects.equals(highestActiveName, other.highestActiveName)
                && Objects.equals(mostRecentActive, other.mostRecentActive)
                && evalState == other.evalState
                && shelvedCount == other.shelvedCount
                && hasActive() == other.hasActive()
                && hasUnacknowledged() == other.hasUnacknowledged()
                && getClearedUnacked() == other.getClearedUnacked()
                && getActiveCountCritical() == other.getActiveCountCritical()
                && getActiveCountHigh() == other.getActiveCountHigh()
                && getActiveCountMedium() == other.getActiveCountMedium()
                && getActiveCountLow() == other.getActiveCountLow()
                && getActiveCountDiagnostic() == other.getActiveCountDiagnostic()
                && getUnackCountCritical() == other.getUnackCountCritical()
                && getUnackCountHigh() == other.getUnackCountHigh()
                && getUnackCountMedium() == other.getUnackCountMedium()
                && getUnackCountLow() == other.getUnackCountLow()
                && getUnackCountDiagnostic() == other.getUnackCountDiagnostic()
                && hasActiveUnackedCritical() == other.hasActiveUnackedCritical()
                && hasActiveUnackedHigh() == other.hasActiveUnackedHigh()
                && hasActiveUnackedMedium() == other.hasActiveUnackedMedium()
                && hasActiveUnackedLow() == other.hasActiveUnackedLow()
                && hasActiveUnackedDiagnostic() == other.hasActiveUnackedDiagnostic();
    }
}
