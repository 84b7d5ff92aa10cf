/*
 * Filters alarm configurations by AND-ing property constraints added through chained
 * requiredProperty calls. passes holds only when at least one constraint exists and each one finds
 * some alarm definition on the target whose value for that property matches. Each sub-condition
 * scans the definitions in order, stops at the first match and compares through the inherited
 * valueMatch.
 */
package com.garvozo.ignition.common.tags.search.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.search.Condition;

import java.util.ArrayList;
import java.util.List;

public class AlarmCondition implements Condition<AlarmConfiguration> {

    private List<AlarmSubCondition> andConds = new ArrayList<>();

    @Override
    public boolean passes(AlarmConfiguration target) {
        // With no constraints added, every target is rejected, so an unconfigured condition
        // matches nothing rather than everything.
        if (andConds.isEmpty()) {
            return false;
        }
        for (AlarmSubCondition c : andConds) {
            if (!c.check(target)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Returns this for chaining; each call adds one more constraint that must also hold, and
     * duplicate constraints are kept and checked again.
     */
    public AlarmCondition requiredProperty(Property<?> property, Object value, ComparisonOperator op) {
        andConds.add(new AlarmSubCondition(property, value, op));
        return this;
    }

    protected static class AlarmSubCondition extends TagSubCondition<AlarmConfiguration> {
        public AlarmSubCondition(Property<?> property, Object value, ComparisonOperator op) {
            super(property, value, op);

        }

        @Override
        public boolean check(AlarmConfiguration target) {
            // A null comparison value never matches, so one such constraint makes passes false for
            // every target.
            if (value == null) {
                return false;
            }

            // Any single definition is enough. For example, with two definitions, a first one that
            // fails sets found false, and a second that matches sets it true and ends the loop. An
            // empty definitions list leaves found false.
            boolean found = false;
            List<AlarmDefinition> alarms = target.getDefinitions();
            for (AlarmDefinition alarm : alarms) {

                // The first numeric property value seen turns value into a Number and fixes
                // numeric comparison for every later definition and target.
                found = valueMatch(value, alarm.get(prop));
                if (found) {
                    break;
                }
            }
            return found;

        }
    }
}
