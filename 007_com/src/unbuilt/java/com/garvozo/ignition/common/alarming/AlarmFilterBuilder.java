/*
 * Builds one AlarmFilter through chained calls. The constructor creates the filter, and each
 * option method either sets one of its flags or adds a condition on one of AlarmFilter's fields
 * through and(), then returns this. build hands back that same instance, not a copy, so later
 * builder calls still change a filter already returned. Path and string options are either turned
 * into condition objects here or passed to AbstractAlarmUtilities to process, and null or empty
 * input mostly leaves the filter unchanged.
 */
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

public class AlarmFilterBuilder {
    private final AlarmFilter filter;

    public AlarmFilterBuilder() {
        this.filter = new AlarmFilter();
    }

    public AlarmFilter build() {
        return filter;
    }

    public AlarmFilterBuilder allowShelved() {
        filter.getFlags().setFlag(AlarmFilter.FLAG_INCLUDE_SHELVED, true);
        return this;
    }

    public AlarmFilterBuilder includeData() {
        filter.getFlags().setFlag(AlarmFilter.FLAG_INCLUDE_DATA, true);
        return this;
    }

    public AlarmFilterBuilder includeSystem(boolean include) {
        // The argument is inverted: includeSystem(false) sets FLAG_EXCLUDE_SYS, and
        // includeSystem(true) sets it to false.
        filter.getFlags().setFlag(AlarmFilter.FLAG_EXCLUDE_SYS, !include);
        return this;
    }

    /**
     * Defines a date query range for the filter.
     */
    public AlarmFilterBuilder betweenDates(Date startDate, Date endDate) {
        // EVENTTIME uses the later of the ack and clear timestamps where those apply, otherwise
        // the active timestamp, or the EventTime property for enabled and disabled events.
        filter.and(AlarmFilter.EVENTTIME, new DateTimeCondition(startDate, endDate, false, true));
        return this;
    }


    public AlarmFilterBuilder priority_lt(AlarmPriority prio) {
        // Keeps the priorities whose ordinal is below prio's: for ordinal 2 the subarray covers
        // indexes 0 and 1, and for ordinal 0 it is empty.
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(ArrayUtils.subarray(AlarmPriority.values(), 0, prio.ordinal())));
        return this;
    }

    public AlarmFilterBuilder priority_lte(AlarmPriority prio) {
        // The end index is one later, so prio itself is included; ordinal 2 gives indexes 0 to 2.
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(ArrayUtils.subarray(AlarmPriority.values(), 0, prio.ordinal() + 1)));
        return this;
    }

    public AlarmFilterBuilder priority_gt(AlarmPriority prio) {
        // ArrayUtils.subarray clamps an end index past the array length, so length + 1 simply
        // means to the end. For the last priority the start equals the length and the result is
        // empty.
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(ArrayUtils.subarray(AlarmPriority.values(), prio.ordinal() + 1, AlarmPriority.values().length + 1)));
        return this;
    }

    public AlarmFilterBuilder priority_gte(AlarmPriority prio) {
        // Starts at prio itself, so the last priority yields a one-element array.
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(ArrayUtils.subarray(AlarmPriority.values(), prio.ordinal(), AlarmPriority.values().length + 1)));
        return this;
    }

    public AlarmFilterBuilder priority_between(AlarmPriority first, AlarmPriority second) {
        // Orders the two ordinals so either argument order works. First ordinal 3 and second
        // ordinal 1 give low 1, then high 3 because low differs from first's ordinal, which covers
        // indexes 1 to 3.
        int low = first.ordinal() <= second.ordinal() ? first.ordinal() : second.ordinal();
        int high = low == first.ordinal() ? second.ordinal() : first.ordinal();
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(ArrayUtils.subarray(AlarmPriority.values(), low, high + 1)));
        return this;
    }

    public AlarmFilterBuilder priority_eq(AlarmPriority val) {
        return priority_between(val, val);
    }

    /**
     * Defines a source query condition for the filter.
     */
    public AlarmFilterBuilder sourceFilter(Collection<QualifiedPath> paths) {
        // Null or empty input adds no condition, so the filter places no source restriction.
        if (paths == null || paths.size() == 0) {
            return this;
        }

        filter.and(AlarmFilter.SOURCE,
                new PathCondition<>(
                        paths.toArray(new QualifiedPath[paths.size()])
                ));

        return this;
    }

    /**
     * Defines a source query condition for the filter.
     */
    public AlarmFilterBuilder sourceFilter(String[] rawpaths) {
        if (rawpaths == null || rawpaths.length == 0) {
            return this;
        }

        // Processing the raw strings against the filter and the SOURCE field is left to
        // AbstractAlarmUtilities.
        AbstractAlarmUtilities.processPathCondition(rawpaths, filter, AlarmFilter.SOURCE);
        return this;
    }

    /**
     * Defines a filter for the id of the event.
     */
    public AlarmFilterBuilder eventIdFilter(String eventId, ComparisonOperator operator) {
        if (eventId == null) {
            return this;
        }

        // AlarmFilter compares this value against getId().toString() using the given operator.
        filter.and(AlarmFilter.EVENTUUID, new StringCondition(eventId, operator));

        return this;
    }

    /**
     * Defines a display path condition on the source for the event.
     */
    public AlarmFilterBuilder displayPathFilter(Collection<StringPath> paths) {
        if (paths == null || paths.size() == 0) {
            return this;
        }

        filter.and(AlarmFilter.DISPPATH,
                new PathCondition<>(
                        paths.toArray(new StringPath[paths.size()])
                ));

        return this;
    }

    /**
     * Defines a display path condition on the source for the event.
     */
    public AlarmFilterBuilder displayPathFilter(String[] rawpaths) {
        if (rawpaths == null || rawpaths.length == 0) {
            return this;
        }

        AbstractAlarmUtilities.processPathCondition(rawpaths, filter, AlarmFilter.DISPPATH);
        return this;
    }

    /**
     * Defines a provider condition on the source of the event.
     */
    public AlarmFilterBuilder providerFilter(String[] providers) {
        // No null or empty check is made here, so providers goes straight to
        // processStringEnumCondition along with PROVIDER, which reads the "prov" component of each
        // event's source path.
        AbstractAlarmUtilities.processStringEnumCondition(providers, filter, AlarmFilter.PROVIDER);
        return this;
    }

    /**
     * Filter the alarm by source or display path given a collection of paths.
     */
    public AlarmFilterBuilder sourceOrDisplayPath(Collection<Path> paths) {
        if (paths == null || paths.size() == 0) {
            return this;
        }

        // SOURCE_OR_DISPPATH gives the condition a two-element array of source and display path,
        // and the inner PathCondition holds the paths to match against them.
        filter.and(AlarmFilter.SOURCE_OR_DISPPATH,
                new SourceOrDisplayCondition(
                        new PathCondition<>(paths.toArray(new Path[paths.size()]))
                ));

        return this;
    }

    /**
     * Filter the alarm by prioritizing the display path, and falling back to the source when the display path isn't set.
     */
    public AlarmFilterBuilder displayPathThenSourceFilter(String[] rawFilterPaths) {
        if (rawFilterPaths == null || rawFilterPaths.length == 0) {
            return this;
        }

        // The DISPPATH_THEN_SOURCE field puts the display path first and the source second.
        AbstractAlarmUtilities.processPathCondition(rawFilterPaths, filter, AlarmFilter.DISPPATH_THEN_SOURCE);
        return this;
    }

    /**
     * Filter the alarm by source or display path given an array of strings.
     */
    public AlarmFilterBuilder sourceOrDisplayPath(String[] rawpaths) {
        if (rawpaths == null || rawpaths.length == 0) {
            return this;
        }

        AbstractAlarmUtilities.processPathCondition(rawpaths, filter, AlarmFilter.SOURCE_OR_DISPPATH);

        return this;
    }

    /**
     * Filter the alarm by state.
     */
    public AlarmFilterBuilder isState(AlarmState... states) {
        if (states == null || states.length == 0) {
            return this;
        }

        // The varargs array is passed as the set of accepted states.
        filter.and(AlarmFilter.STATE, new EnumCondition<>(states));

        return this;
    }
}
