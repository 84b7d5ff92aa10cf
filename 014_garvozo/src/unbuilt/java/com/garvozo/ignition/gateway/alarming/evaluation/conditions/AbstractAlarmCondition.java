/*
 * Supplies shared behaviour for property-driven conditions. It holds the property source that
 * subclasses read on each evaluation and a logger named after the concrete class. It accepts only
 * non-null, good-quality values. It re-checks the condition after a time deadband and does not
 * auto-clear by default.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmCondition;

/**
 * The base implementation of an AlarmCondition. Provides common
 * functionality to specific condition implementations
 *
 */
public abstract class AbstractAlarmCondition implements AlarmCondition {

    /**
     * Built per instance from the runtime subclass name, so each condition type logs under its own
     * name.
     */
    LoggerEx log = LoggerEx.newBuilder().build("gateway." + getClass().getSimpleName());

    QualifiedValuePropertySource props;

    public AbstractAlarmCondition(QualifiedValuePropertySource properties) {
        this.props = properties;
    }

    protected QualifiedValuePropertySource getProperties() {
        return props;
    }

    @Override
    public boolean isValid(QualifiedValue value) {
        // Bad-quality values are rejected here, so subclasses that call super never evaluate them.
        return value != null && value.getQuality().isGood();
    }
    @Override
    public boolean isValidAfterTimeDeadband(QualifiedValue value, AlarmStateTransition transition) {
        boolean active = evaluate(value);
        // Only an active result with a transition other than Active fails. An inactive result
        // always passes.
        return active && transition == AlarmStateTransition.Active || !active;
    }

    @Override
    public boolean isAutoClear() {
        return false;
    }
}
