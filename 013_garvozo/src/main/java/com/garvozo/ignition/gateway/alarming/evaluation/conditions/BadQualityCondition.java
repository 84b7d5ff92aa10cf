/*
 * Activates on any value whose quality is not good, whatever the value's content.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmCondition;

public class BadQualityCondition implements AlarmCondition {
    @Override
    public boolean isValid(QualifiedValue value) {
        // Accepts bad-quality values, since bad quality is what triggers; only null is rejected,
        // which evaluate relies on because it dereferences the value.
        return value != null;
    }

    @Override
    public boolean evaluate(QualifiedValue value) {
        return !value.getQuality().isGood();
    }

    @Override
    public boolean isValidAfterTimeDeadband(QualifiedValue qv, AlarmStateTransition transitionPeriod) {
        // Same time-deadband rule as AbstractAlarmCondition, written out because this class
        // implements the interface directly.
        return !evaluate(qv) || transitionPeriod == AlarmStateTransition.Active;
    }
}
