/*
 * Checks a tag's event scripts against property requirements that must all hold. One requirement
 * is met when the code of any defined event matches the requirement's value. Requirements are
 * appended by requiredProperty, which returns the same object for chaining, and passes stops at
 * the first failing one.
 */
package com.garvozo.ignition.common.tags.search.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.search.Condition;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;

import java.util.ArrayList;
import java.util.List;

public class EventScriptCondition implements Condition<TagEventScripts> {

    private List<EventSubCondition> andConds;

    public EventScriptCondition() {
        andConds = new ArrayList<>();
    }

    @Override
    public boolean passes(TagEventScripts target) {
        // if no conditions, return false.
        if( andConds.size() == 0 )
            return false;

        if( andConds.size() > 0 ) {
            // AND all conditions
            for( EventSubCondition c : andConds ) {
                if( !c.check(target)) // exit on first fail
                    return false;
            }
        }
        return true; // all pass...
    }

    /**
     * The order of these calls sets the order of checking in passes; adding the same requirement
     * twice just checks it twice.
     */
    public EventScriptCondition requiredProperty(Property<?> property, Object value, ComparisonOperator op) {
        andConds.add( new EventSubCondition(property, value, op));
        return this;
    }

    protected static class EventSubCondition extends TagSubCondition<TagEventScripts> {
        public EventSubCondition(Property<?> property, Object value, ComparisonOperator op) {
            super(property, value, op);
        }

        @Override
        public boolean check( TagEventScripts target) {
            if( value == null )
                return false;

            // The requirement's property does not pick a field here: every event's code string is
            // compared against the value, so the match rests on script text alone.
            boolean found = false;
            for( String eventId : target.getDefinedEvents() ) {
                String code = target.get(eventId);
                found = valueMatch(value, code);
                if(found)
                    break;
            }

            return found;
        }
    }
}
