/*
 * Activates when a boolean or numeric value converts to the chosen target; whenTrue and whenFalse
 * are the only ways to build one.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmCondition;

public class BooleanCondition implements AlarmCondition {
    private final boolean whenCondition;

    private BooleanCondition(boolean whenCondition) {
        this.whenCondition = whenCondition;
    }

    @Override
    public boolean isValid(QualifiedValue value) {
        // Rejects null, non-good and non-boolean, non-numeric values, so evaluate can convert
        // without further checks.
        return value != null && value.getValue() != null
                && value.getQuality().isGood()
                && isValidBoolean(value);
    }

    @Override
    public boolean evaluate(QualifiedValue value) {
        // Converts through TypeUtilities.toBool; for whenFalse, a value that converts to false
        // gives true and activates.
        return TypeUtilities.toBool(value.getValue()) == whenCondition;
    }

    @Override
    public boolean isValidAfterTimeDeadband(QualifiedValue qv, AlarmStateTransition transitionPeriod) {
        // Returns true for every value and transition.
        return true;
    }

    private boolean isValidBoolean(QualifiedValue value) {
        // Reads the value's class, so it needs the null check done earlier in isValid.
        return TypeUtilities.isBoolean(value.getValue().getClass()) || TypeUtilities.isNumber(value.getValue().getClass());
    }

    public static BooleanCondition whenTrue() {
        return new BooleanCondition(true);
    }

    public static BooleanCondition whenFalse() {
        return new BooleanCondition(false);
    }
}
