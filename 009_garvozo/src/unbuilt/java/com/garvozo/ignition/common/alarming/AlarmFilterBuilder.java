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

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Help pattern class for fast filter creation. 
 */
public class AlarmFilterBuilder {

    /**
     * Each builder wraps a single filter, and build returns that same instance, so further builder
     * calls keep changing filters that were already built.
     */
    private final AlarmFilter filter = new AlarmFilter();

    public AlarmFilter build() {
        return filter;
    }

    /**
     * Allow shelved events in the event query.
     * @return this object to allow chaining.
     */
    public AlarmFilterBuilder allowShelved() {
        filter.getFlags().setFlag(AlarmFilter.FLAG_INCLUDE_SHELVED, true);
        return this;
    }

    /**
     * Fetch event data & properties in the query result.
     * @return this object to allow chaining.
     */
    public AlarmFilterBuilder includeData() {
        filter.getFlags().setFlag(AlarmFilter.FLAG_INCLUDE_DATA, true);
        return this;
    }

    
    /**
     * Passing true clears FLAG_EXCLUDE_SYS; it never sets FLAG_ONLY_SYS.
     */
    public AlarmFilterBuilder includeSystem(boolean include) {
        filter.getFlags().setFlag(AlarmFilter.FLAG_EXCLUDE_SYS, !include);
        return this;
    }

    public AlarmFilterBuilder betweenDates(Date startDate, Date endDate) {
        // Both bounds go to DateTimeCondition with the flags false and true; the time compared
        // against them is the EVENTTIME value, which is the latest ack or clear time.
        filter.and(AlarmFilter.EVENTTIME, new DateTimeCondition(startDate, endDate, false, true));
        return this;
    }

    /**
     * add a less than priority condition to the filter.
     *
     * @param prio the priority level for comparison.
     * @return this object to allow chaining.
     */
    public AlarmFilterBuilder priority_lt(AlarmPriority prio) {
        // Keeps ordinals 0 to prio-1. For Medium (2) that gives Diagnostic and Low; for Diagnostic
        // the list is empty.
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<AlarmPriority>(ArrayUtils.subarray(AlarmPriority.values(), 0, prio.ordinal())));
        return this;
    }

    /**
     * add a less than or equals priority condition to the filter.
     *
     * @param prio the priority level for comparison.
     * @return this object to allow chaining.
     */
    @SuppressWarnings("unchecked")
    public AlarmFilterBuilder priority_lte(AlarmPriority prio) {
        // Raw EnumCondition, hence the unchecked suppression. For Medium, ordinals 0 to 2 are
        // kept.
        filter.and(AlarmFilter.PRIORITY, new EnumCondition(ArrayUtils.subarray(AlarmPriority.values(), 0, prio.ordinal() + 1)));
        return this;
    }

    /**
     * add a greater than priority condition to the filter.
     *
     * @param prio the priority level for comparison.
     * @return this object to allow chaining.
     */
    @SuppressWarnings("unchecked")
    public AlarmFilterBuilder priority_gt(AlarmPriority prio) {
        // ArrayUtils.subarray clamps an end beyond the length, so length+1 behaves like length.
        // For Critical the start is 5, which gives an empty list.
        filter.and(AlarmFilter.PRIORITY, new EnumCondition(ArrayUtils.subarray(AlarmPriority.values(),
                prio.ordinal() + 1, AlarmPriority.values().length + 1)));
        return this;
    }

    /**
     * add a greater than or equals priority condition to the filter.
     *
     * @param prio the priority level for comparison.
     * @return this object to allow chaining.
     */
    @SuppressWarnings("unchecked")
    public AlarmFilterBuilder priority_gte(AlarmPriority prio) {
        filter.and(AlarmFilter.PRIORITY, new EnumCondition(ArrayUtils.subarray(AlarmPriority.values(),
                prio.ordinal(), AlarmPriority.values().length + 1)));
        return this;
    }

    /**
     * add a range condition to this filter. Params can be in any order.
     *
     * @param a lesser or greater priority to compare
     * @param b the other priority to compare
     * @return this object to allow chaining.
     */
    @SuppressWarnings("unchecked")
    public AlarmFilterBuilder priority_between(AlarmPriority a, AlarmPriority b) {
        // Orders the pair, so for Low and High the kept ordinals run from 1 to 3.
        int low = a.ordinal() <= b.ordinal() ? a.ordinal() : b.ordinal();
        int high = low == a.ordinal() ? b.ordinal() : a.ordinal();
        filter.and(AlarmFilter.PRIORITY,
                new EnumCondition(ArrayUtils.subarray(AlarmPriority.values(), low, high + 1)));
        return this;
    }

    /**
     * Add a condition that evaluates to EQUALS against the given priority.
     *
     * @param val the priority to compare against.
     * @return this object to allow chaining.
     */
    public AlarmFilterBuilder priority_eq(AlarmPriority val) {
        // A range with equal ends keeps just that one priority.
        return priority_between(val, val);
    }


    /**
     * Filter for the source path of the event.
     * @param paths the path(s) to check against.
	 * @return this object to allow chaining.
     */
    public AlarmFilterBuilder sourceFilter(Collection<QualifiedPath> paths) {
    	// Null or empty input adds no condition, so it does not block every event.
    	if (paths == null || paths.size() == 0)
    		return this; // no effect
    	
        filter.and(AlarmFilter.SOURCE, new PathCondition<QualifiedPath>(
        		paths.toArray(new QualifiedPath[paths.size()])));
        
        return this;
    }
    
    public AlarmFilterBuilder sourceFilter(String[] rawpaths) {
    	if (rawpaths == null || rawpaths.length == 0)
    		return this; // no effect
    	
    	AbstractAlarmUtilities.processPathCondition(rawpaths, filter, AlarmFilter.SOURCE);
    	return this;
    }
    
    /**
     * Filters by Event Id
     * @param eventId the event id to test against
     * @param operator the comparison to apply
     * @return this object to allow chaining
     */
    public AlarmFilterBuilder eventIdFilter(String eventId, ComparisonOperator operator) {
    	// Only a null id is skipped; an empty string still adds a condition.
    	if (eventId == null)
    		return this; // no effect
    	
    	filter.and(AlarmFilter.EVENTUUID, new StringCondition(eventId, operator));
    	
    	return this;
    }


    /**
     * With a string representation of a path, evaluate this condition against the event.
     * @param paths to check against.
     * @return this object to allow chaining.
     */
    public AlarmFilterBuilder displayPathFilter(Collection<StringPath> paths) {
    	if (paths == null || paths.size() == 0)
    		return this; // no effect
    	
        filter.and(AlarmFilter.DISPPATH, new PathCondition<StringPath>(
        		paths.toArray(new StringPath[paths.size()])));
        
        return this;
    }
    
    public AlarmFilterBuilder displayPathFilter(String[] rawpaths) {
    	if (rawpaths == null || rawpaths.length == 0)
    		return this; // no effect
    	
    	AbstractAlarmUtilities.processPathCondition(rawpaths, filter, AlarmFilter.DISPPATH);
    	return this;    	
    }
    
    @SuppressWarnings("unchecked")
    public AlarmFilterBuilder sourceOrDisplayPath(Collection<Path> paths) {
    	if (paths == null || paths.size() == 0)
    		return this; // no effect
    	
        // The path condition is wrapped so it is applied to the two-element array from
        // SOURCE_OR_DISPPATH.
        filter.and(AlarmFilter.SOURCE_OR_DISPPATH, new SourceOrDisplayCondition(new PathCondition<Path>(
        		paths.toArray(new Path[paths.size()]))));
        
        return this;
    }    
    
    public AlarmFilterBuilder sourceOrDisplayPath(String[] rawpaths) {
    	if (rawpaths == null || rawpaths.length == 0)
    		return this; // no effect
    	
    	AbstractAlarmUtilities.processPathCondition(rawpaths, filter, AlarmFilter.SOURCE_OR_DISPPATH);
    	return this;    	
    }

    /**
     * Test IS EQUAL for a list of states.
     * @param states the states to test for.
     * @return this object to allow chaining.
     */
    public AlarmFilterBuilder isState(AlarmState... states) {
    	// With no states nothing is added, so events in every state still pass.
    	if (states == null || states.length == 0)
    		return this; // no effect
    	
        filter.and(AlarmFilter.STATE, new EnumCondition<AlarmState>(states));
        return this;
    }
}
