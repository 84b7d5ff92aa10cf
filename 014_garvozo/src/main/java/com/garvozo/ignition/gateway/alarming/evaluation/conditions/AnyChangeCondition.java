/*
 * Decides whether an alarm fires for a value change, optionally gated by an inner condition built
 * by the factory. Each evaluate call reads the live properties, asks the inner condition (or
 * assumes true when there is none), then either fires on every evaluation or only when the
 * Deadband reports a change from the stored previous value. The previous value is shared state
 * between calls, so calls must arrive in value order for the change test to mean anything.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmCondition;
import com.garvozo.ignition.gateway.tags.evaluation.util.Deadband;

/**
 * An internal implementation of an AlarmCondition to force castAndNotify RasingAlarms for every value change, or when
 * the value change event is greater than the deadband.
 *
 */
public class AnyChangeCondition extends AbstractAlarmCondition {
    /**
     * Last value the change test measures against; it is advanced only on the first call, on a
     * firing, or when the inner condition is false, so small steps below the deadband pile up
     * against the last fired value.
     */
    QualifiedValue prevValue;

    /**
     * Stays NO_DEADBAND unless the constructor is told to use a deadband; its limit is refreshed
     * from the Deadband property on every evaluate.
     */
    Deadband db = Deadband.NO_DEADBAND;

    /**
     * Optional gating condition; null means the change test runs alone.
     */
    AlarmCondition internal;

    public AnyChangeCondition(QualifiedValuePropertySource properties, boolean useDeadband) {
        this(properties, useDeadband, null);
    }

    /**
     * The initial limit of 1 passed to either deadband kind is replaced by the configured Deadband
     * value on each evaluate. The Percent kind takes EngLow and EngHigh as its range.
     */
    public AnyChangeCondition(QualifiedValuePropertySource properties, boolean useDeadband, AlarmCondition internalCondition) {
        super(properties);

        this.internal = internalCondition;

        if (useDeadband) {
            if (properties.getOrDefault(CommonAlarmProperties.DeadbandEvalMode) == DeadbandMode.Absolute) {
                db = Deadband.createAbsolute(1, false);
            } else {
                db = Deadband.createPercent(properties.getOrDefault(WellKnownTagProps.EngLow),
                                properties.getOrDefault(WellKnownTagProps.EngHigh), 1);
            }
        }
    }

    @Override
    public boolean evaluate(QualifiedValue value) {
        // A null setting falls back to the property's declared default, and the call reports no
        // alarm if that default is also null.
        Boolean eachEval = this.props.getOrDefault(AlarmModeProperties.OnEachEvaluation);
        if (eachEval == null) {
            log.warn("Evaluating AnyChangeCondition returns null instead of boolean. Check configuration.");
            eachEval = AlarmModeProperties.OnEachEvaluation.getDefaultValue();
            if (eachEval == null) {
                return false;
            }
        }

        db.setLimit(props.getOrDefault(CommonAlarmProperties.Deadband));

        boolean inner = internal == null ? true : internal.evaluate(value);

        // With OnEachEvaluation true every call where inner holds fires. Otherwise the first call
        // never fires, because prevValue is still null, and later calls fire only on a deadband
        // change.
        boolean ret = inner && (eachEval || prevValue != null && db.hasChanged(prevValue, value).isChanged());

        // Resetting prevValue while inner is false means the change is measured from the value
        // seen when the gate last closed.
        if (prevValue == null || (ret || !inner))
            prevValue = value;

        return ret;
    }

    /**
     * Always true, and also auto-clearing, so the time deadband never blocks this condition.
     */
    @Override
    public boolean isValidAfterTimeDeadband(QualifiedValue value, AlarmStateTransition transition) {
        return true;
    }

    @Override
    public boolean isAutoClear() {
        return true;
    }
}
