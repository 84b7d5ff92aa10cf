/*
 * Raises an alarm when a value's quality is not good. It reads no properties. Unlike the
 * property-based conditions, it accepts bad-quality values as valid so that it can evaluate them.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmCondition;

/**
 * The condition which evaluates the overall quality of the underlying alarm
 *
 */
public class BadQualityCondition implements AlarmCondition {

    @Override
    public boolean isValid(QualifiedValue value) {
        // Only null is rejected, so bad-quality values reach evaluate.
        return value != null;
    }

    @Override
    public boolean evaluate(QualifiedValue value) {
        return !value.getQuality().isGood();
    }

    @Override
    public boolean isValidAfterTimeDeadband(QualifiedValue value, AlarmStateTransition transition) {
        boolean active = evaluate(value);
        // Fails only when the condition is active but the transition is not Active.
        return active && transition == AlarmStateTransition.Active || !active;
    }

    @Override
    public boolean isAutoClear() {
        return false;
    }

}
