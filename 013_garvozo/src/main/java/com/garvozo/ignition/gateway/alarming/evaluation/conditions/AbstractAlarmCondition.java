/*
 * Base for conditions that read their settings from a QualifiedValuePropertySource, providing a
 * logger per concrete class and shared validity and time-deadband rules, while subclasses supply
 * evaluate.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmCondition;

public abstract class AbstractAlarmCondition implements AlarmCondition {
    /**
     * Built from the runtime class, so each concrete condition logs under "gateway." plus its own
     * simple class name.
     */
    LoggerEx log = LoggerEx.newBuilder().build("gateway." + getClass().getSimpleName());
    QualifiedValuePropertySource props;

    protected AbstractAlarmCondition(QualifiedValuePropertySource properties) {
        props = properties;
    }

    protected QualifiedValuePropertySource getProperties() {
        return props;
    }

    @Override
    public boolean isValid(QualifiedValue value) {
        // Only a non-null value with good quality can be evaluated.
        return value != null && value.getQuality().isGood();
    }

    @Override
    public boolean isValidAfterTimeDeadband(QualifiedValue qv, AlarmStateTransition transitionPeriod) {
        // True when the value no longer triggers, or when it triggers and the transition is
        // Active; a triggering value with any other transition gives false.
        return !evaluate(qv) || transitionPeriod == AlarmStateTransition.Active;
    }

}
