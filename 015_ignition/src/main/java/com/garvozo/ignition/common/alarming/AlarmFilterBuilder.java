package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.query.conditions.DateTimeCondition;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.SourceOrDisplayCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringCondition;
import com.garvozo.ignition.common.script.builtin.AbstractAlarmUtilities;
import com.garvozo.ignition.common.util.Flags;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Accumulates conditions and flags into a single AlarmFilter; each condition method adds to it
 * with and(), so repeated calls narrow the result rather than replace earlier conditions.
 */
public class AlarmFilterBuilder
{
    private final AlarmFilter filter;
    
    public AlarmFilterBuilder()
    {
        filter = new AlarmFilter();
    }
    
    /**
     * Returns the same filter instance the builder keeps mutating, so calls made after build()
     * still change the returned filter.
     */
    public AlarmFilter build() {
        return filter;
    }

    /*================================================================================
     * Filter flag processing
     *================================================================================*/
    
    /**
     * If included, alarms in the shelved state will be included in the result set.
     */
    public AlarmFilterBuilder allowShelved() {
        filter.getFlags().setFlag(64, true);
        return this;
    }

    /**
     * If included, event data for the result events will be included with the result set.
     */
    public AlarmFilterBuilder includeData() {
        filter.getFlags().setFlag(256, true);
        return this;
    }

    /**
     * Determine if system events will be included in the final result set.
     * 
     * @param v include system events
     */
    public AlarmFilterBuilder includeSystem(boolean v) {
        // The flag is stored inverted: includeSystem(true) clears it and includeSystem(false) sets
        // it.
        filter.getFlags().setFlag(512, !v);
        return this;
    }

    /**
     * Instantiate the internal flags using the raw integer given
     * @param flagsRawVal the raw value to instantiate the internal booleans/flags from
     */
    public AlarmFilterBuilder instantiateFlags(int flagsRawVal)
    {
        // Replaces the whole flag set, so any flag set earlier by allowShelved, includeData and
        // the like is discarded; call this first.
        Flags flags = Flags.createFromValue(flagsRawVal);
        filter.setRawFlags(flags);
        return this;
    }

    
    /*================================================================================
     * Helper methods
     *================================================================================*/
    
    public AlarmFilterBuilder betweenDates(Date startDate, Date endDate) {
        // Matches event time between the two dates.
        filter.and(AlarmFilter.EVENTTIME, new DateTimeCondition(startDate, endDate, false, true));
        return this;
    }

    /**
     * Relies on AlarmPriority declaration order running from lowest to highest; the exclusive end
     * index prio.ordinal() keeps every priority below prio and drops prio itself.
     */
    public AlarmFilterBuilder priority_lt(AlarmPriority prio) {
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(
                ArrayUtils.subarray(AlarmPriority.values(), 0, prio.ordinal())));
        return this;
    }
    
    /**
     * The end index is one past prio.ordinal(), so prio itself is kept.
     */
    public AlarmFilterBuilder priority_lte(AlarmPriority prio) {
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(
                ArrayUtils.subarray(AlarmPriority.values(), 0, prio.ordinal() + 1)));
        return this;
    }
    
    /**
     * The end index is length + 1, one past the array end; ArrayUtils.subarray clamps it to the
     * array length. For the highest priority the start index equals the length, which gives an
     * empty set.
     */
    public AlarmFilterBuilder priority_gt(AlarmPriority prio) {
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(
                ArrayUtils.subarray(AlarmPriority.values(), prio.ordinal() + 1, AlarmPriority.values().length + 1)));
        return this;
    }
    
    public AlarmFilterBuilder priority_gte(AlarmPriority prio) {
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(
                ArrayUtils.subarray(AlarmPriority.values(), prio.ordinal(), AlarmPriority.values().length + 1)));
        return this;
    }
    

    /**
     * Either argument order works because the smaller ordinal becomes the low bound. For ordinals
     * 3 and 1, low is 1 and high is 3, so the slice [1, 4) keeps priorities 1, 2 and 3.
     */
    public AlarmFilterBuilder priority_between(AlarmPriority first, AlarmPriority second) {
        int low = Math.min(first.ordinal(), second.ordinal());
        int high = low == first.ordinal() ? second.ordinal() : first.ordinal();
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(
                ArrayUtils.subarray(AlarmPriority.values(), low, high + 1)));
        return this;
    }

    /**
     * A range of one element, so only val matches.
     */
    public AlarmFilterBuilder priority_eq(AlarmPriority val) {
        return priority_between(val, val);
    }
    
    /**
     * Match entries from a collection of {@link QualifiedPath}'s
     */
    public AlarmFilterBuilder sourceFilter(Collection<QualifiedPath> paths) {
        // A null or empty collection adds no condition, so it matches everything instead of
        // nothing.
        if (paths == null || paths.isEmpty()) return this;
        filter.and(AlarmFilter.SOURCE,
                new PathCondition<>(paths.toArray(new QualifiedPath[] {})));
        return this;
    }
 
    /**
     * Convenience method that processes raw path strings into a source path condition.
     */
    public AlarmFilterBuilder sourceFilter(String[] rawpaths) {
        if (rawpaths == null || rawpaths.length == 0) return this;
        AbstractAlarmUtilities.processPathCondition(rawpaths, filter, AlarmFilter.SOURCE);
        return this;
    }
    
    /**
     * Match entries by event id using the given comparison operator.
     */
    public AlarmFilterBuilder eventIdFilter(String eventId, ComparisonOperator operator)
    {
        // With a null id no condition is added; the operator is not checked here.
        if (eventId == null) return this;
        filter.and(AlarmFilter.EVENTUUID,
                new StringCondition(eventId, operator));
        return this;
    }
    
    /**
     * Search on a collection of {@link StringPath}'s
     */
    public AlarmFilterBuilder displayPathFilter(Collection<StringPath> paths) {
        if (paths == null || paths.isEmpty()) return this;
        filter.and(AlarmFilter.DISPPATH,
                new PathCondition<>(paths.toArray(new StringPath[] {})));
        return this;
    }
    
    /**
     * Convenience method that processes raw path strings into a display path condition.
     */
    public AlarmFilterBuilder displayPathFilter(String... rawpaths) {
        if (rawpaths == null || rawpaths.length == 0) return this;
        AbstractAlarmUtilities.processPathCondition(rawpaths, filter, AlarmFilter.DISPPATH);
        return this;
    }
    
    /**
     * Search on a list of providers
     */
    public AlarmFilterBuilder providerFilter(String... providers) {
        // Unlike the path filters, there is no null or empty guard here; that handling is left to
        // processStringEnumCondition.
        AbstractAlarmUtilities.processStringEnumCondition(providers, filter, AlarmFilter.PROVIDER);
        return this;
    }

    public AlarmFilterBuilder sourceOrDisplayPath(Collection<Path> paths) {
        if (paths == null || paths.isEmpty()) return this;
        // A single condition that checks paths against both source and display path.
        filter.and(AlarmFilter.SOURCE_OR_DISPPATH,
                new SourceOrDisplayCondition(
                        new PathCondition<>(paths.toArray(new Path[] {}))));
        return this;
    } 
    
    public AlarmFilterBuilder displayPathThenSourceFilter(String[] rawFilterPaths) {
        if (rawFilterPaths == null || rawFilterPaths.length == 0) return this;
        AbstractAlarmUtilities.processPathCondition(rawFilterPaths, filter, AlarmFilter.DISPPATH_THEN_SOURCE);
        return this;
    }
    
    /**
     * Convenience method that processes raw path strings into a source-or-display path condition.
     */
    public AlarmFilterBuilder sourceOrDisplayPath(String[] rawpaths) {
        if (rawpaths == null || rawpaths.length == 0) return this;
        AbstractAlarmUtilities.processPathCondition(rawpaths, filter, AlarmFilter.SOURCE_OR_DISPPATH);
        return this;
    }

    /**
     * Match entries in any of the given states.
     */
    public AlarmFilterBuilder isState(AlarmState... states) {
        // An empty or null vararg adds no state restriction.
        if (states == null || states.length == 0) return this;
        filter.and(AlarmFilter.STATE, new EnumCondition<>(states));
        return this;
    }

    /**
     * Match entries with any of the given priorities.
     */
    public AlarmFilterBuilder isPriority(AlarmPriority... priorities) {
        if (priorities == null || priorities.length == 0) return this;
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(priorities));
        return this;
    }
    
    /**
     * Sets the flag that filters system events.
     */
    public AlarmFilterBuilder filterSystem() {
        // This is a flag separate from 512, which includeSystem sets inverted.
        filter.getFlags().setFlag(8192, true);
        return this;
    }

    /**
     * Sets the flag that controls ordering of the results by event time.
     */
    public AlarmFilterBuilder orderByEventTime(boolean v) {
        filter.getFlags().setFlag(16384, v);
        return this;
    }
    
}
