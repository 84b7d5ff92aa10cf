/*
 * Used by AlarmConditionFactory for unrecognised modes; it accepts every value as valid, then
 * reports false from evaluate and from isValidAfterTimeDeadband.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmCondition;

/**
 * AlarmCondition that never goes active.
 */
public class NoOpCondition implements AlarmCondition {
    @Override
    public boolean isValid(QualifiedValue value) {
        // Even null counts as valid, because evaluate never reads the value.
        return true;
    }

    @Override
    public boolean evaluate(QualifiedValue value) {
        return false;
    }

    @Override
    public boolean isValidAfterTimeDeadband(QualifiedValue qv, AlarmStateTransition transitionPeriod) {
        return false;
    }
}
