package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * An AlarmCondition determines whether the alarm has been activated.
 * Some conditions require specific data types.
 * Other conditions pull their data from alarm properties.
 */
public interface AlarmCondition {

    /**
     * Checked before evaluate; implementations may call methods on the value without null checks
     * in evaluate, so a value that fails here must not reach evaluate.
     */
    boolean isValid(QualifiedValue qv);

    /**
     * Evaluate whether the condition has been triggered.
     *
     * @return true if the current value should activate the alarm
     */
    boolean evaluate(QualifiedValue qv);

    /**
     * Whether the alarm should switch to the active state immediately, or whether it needs to wait for the
     * 'time deadband' period to expire first.
     *
     * @return true, if the alarm should become active when time deadband expires
     */
    boolean isValidAfterTimeDeadband(QualifiedValue qv, AlarmStateTransition transitionPeriod);


    /**
     * Whether or not the alarm is expected to clear itself on the gateway when the condition is no longer true.
     */
    default boolean isAutoClear() {
        // Conditions stay active until cleared elsewhere unless an implementation overrides this.
        return false;
    }
}
