/*
 * Tests an alarm configuration against a list of property requirements joined by AND. A single
 * requirement holds when at least one alarm definition's value for that property matches.
 * Requirements are added through the chaining requiredProperty call before passes is used, and the
 * shared value comparison lives in TagSubCondition.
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

    private List<AlarmSubCondition> andConds;

    public AlarmCondition() {
        andConds = new ArrayList<>();
    }

    @Override
    public boolean passes(AlarmConfiguration target) {
        // With no requirements added, nothing counts as a match rather than everything.
        if( andConds.size() == 0 )
            return false;

        if( andConds.size() > 0 ) {
            for( AlarmSubCondition c : andConds ) {
                if( !c.check(target))
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns this so calls chain, and every requirement added must hold for passes to return
     * true.
     */
    public AlarmCondition requiredProperty(Property<?> property, Object value, ComparisonOperator op) {
        andConds.add( new AlarmSubCondition(property, value, op));
        return this;
    }

    protected static class AlarmSubCondition extends TagSubCondition<AlarmConfiguration> {
        public AlarmSubCondition(Property<?> property, Object value, ComparisonOperator op) {
            super(property, value, op);
        }

        @Override
        public boolean check( AlarmConfiguration target) {
            // A null requirement value never matches, and no definition is read.
            if( value == null )
                return false;

            boolean found = false;
            List<AlarmDefinition> alarms = target.getDefinitions();
            // Stops at the first definition whose property value matches; with no definitions the
            // result stays false.
            for( AlarmDefinition alarm : alarms ) {
                found = valueMatch(value, alarm.get(prop));
                if(found)
                    break;
            }

            return found;
        }
    }
}
