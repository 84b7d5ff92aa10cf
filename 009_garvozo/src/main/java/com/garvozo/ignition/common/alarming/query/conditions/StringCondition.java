/*
 * Compares a string against a fixed base value with a comparison operator; its text form is the
 * operator followed by the base value.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.alarming.query.Condition;

public class StringCondition implements Condition<String> {

    private String baseValue;
    private ComparisonOperator op;

    public StringCondition(String baseValue, ComparisonOperator op) {
        this.baseValue = baseValue;
        this.op = op;
    }

    public String getValue() {
        return baseValue;
    }

    public ComparisonOperator getOperator() {
        return op;
    }


    @Override
    public boolean passes(String value) {

        // The base value goes to the operator first and the tested value second, so ordered
        // operators compare in that direction.
        return op.evaluate(baseValue, value);
    }

    @Override
    public String toString() {
        return String.format("%s %s", op, baseValue);
    }
}
