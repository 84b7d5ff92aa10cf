/*
 * Never fires. The factory returns it when the mode produced no condition.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmCondition;

/**
 * A "no-op" implementation of an AlarmCondition, which always returns false for any evaluation.
 *
 */
public class NoOpCondition implements AlarmCondition {
    @Override
    public boolean isValid(QualifiedValue value) {
        // Accepts every value, including null, because evaluate never looks at it.
        return true;
    }

    @Override
    public boolean evaluate(QualifiedValue value) {
        return false;
    }

    @Override
    public boolean isValidAfterTimeDeadband(QualifiedValue value, AlarmStateTransition transition) {
        // Returns false even though evaluate is already false, so no change of state passes the
        // time deadband.
        return false;
    }

    @Override
    public boolean isAutoClear() {
        return false;
    }
}
