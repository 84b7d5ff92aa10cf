/*
 * Declares the checks an alarm condition offers: value validity, evaluation, validity after a time
 * deadband, and whether it clears automatically.
 */
package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface AlarmCondition {

    boolean isValid(QualifiedValue value);

    boolean evaluate(QualifiedValue value);

    boolean isValidAfterTimeDeadband(QualifiedValue value, AlarmStateTransition transition);

    boolean isAutoClear();
}
