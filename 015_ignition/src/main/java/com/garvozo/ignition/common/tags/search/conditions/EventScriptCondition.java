/*
 * Filters tag event script sets by AND-ing property constraints added through chained
 * requiredProperty calls. Each sub-condition compares its value against the script text of each
 * defined event. passes requires at least one constraint, and each constraint needs a match in at
 * least one event.
 */
package com.garvozo.ignition.common.tags.search.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.search.Condition;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;

import java.util.ArrayList;
import java.util.List;

public class EventScriptCondition implements Condition<TagEventScripts> {
    private List<EventSubCondition> andConds = new ArrayList<>();


    @Override
    public boolean passes(TagEventScripts target) {
        // An empty constraint list rejects every target.
        if (andConds.isEmpty()) {
            return false;
        }
        for (EventSubCondition c : andConds) {
            if (!c.check(target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns this so constraints can be chained; the property given here is stored but not read
     * by this check.
     */
    public EventScriptCondition requiredProperty(Property<?> property, Object value, ComparisonOperator op) {
        andConds.add(new EventSubCondition(property, value, op));
        return this;
    }

    protected static class EventSubCondition extends TagSubCondition<TagEventScripts> {

        public EventSubCondition(Property<?> property, Object value, ComparisonOperator op) {
            super(property, value, op);
        }

        @Override
        public boolean check(TagEventScripts target) {
            // A null comparison value never matches, so the constraint fails on every target.
            if (value == null) {
                return false;
            }

            boolean found = false;
            // The first event whose script text matches ends the scan. A target with no defined
            // events leaves found false and fails.
            for (String eventId : target.getDefinedEvents()) {
                String code = target.get(eventId);
                found = valueMatch(value, code);
                if (found) {
                    break;
                }
            }
            return found;
        }
    }
}
