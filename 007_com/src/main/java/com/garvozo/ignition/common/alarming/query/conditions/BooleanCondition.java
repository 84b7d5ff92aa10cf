/*
 * Matches a Boolean value against a fixed expected flag; a null value always fails, whatever flag
 * is expected.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;

public class BooleanCondition implements Condition<Boolean> {

    boolean expected;

    public BooleanCondition(boolean expected) {
        this.expected = expected;
    }

    @Override
    public boolean passes(Boolean value) {
        return value != null && value.equals(expected);
    }

}
