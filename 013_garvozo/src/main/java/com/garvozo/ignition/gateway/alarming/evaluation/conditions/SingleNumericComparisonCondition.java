package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.gateway.tags.evaluation.util.Deadband;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Compares a numeric value against a single setpoint. With deadband enabled it latches active
 * until the deadband says the value has moved far enough back to count as inactive.
 */
public class SingleNumericComparisonCondition extends AbstractAlarmCondition {
    ComparisonOperator op;
    Property<Double> spProp;

    /**
     * Null when deadband is disabled; every use checks for null first.
     */
    DeadbandWrapper dbw;

    /**
     * Create a new simple condition. If deadbandEnabled is true, the deadband setting will also be used, with the
     * deadband eval mode (percent vs absolute) determined from the DeadbandEvalMode setting.
     *
     * @param properties Configuration source object
     * @param spProp setpoint property
     * @param op Comparison operation
     * @param deadbandEnabled Whether to configure for deadband evaluation
     */
    public SingleNumericComparisonCondition(
        QualifiedValuePropertySource properties,
        @NonNull Property<Double> spProp,
        @NonNull ComparisonOperator op,
        boolean deadbandEnabled
    ) {
        super(properties);
        this.op = op;
        this.spProp = spProp;

        if (deadbandEnabled) {
            // The mode is read once at construction, so changing the eval mode later has no effect
            // on this instance.
            DeadbandMode mode = properties.getOrDefault(CommonAlarmProperties.DeadbandEvalMode);
            dbw = new DeadbandWrapper(mode);
        }
    }

    /**
     * With includeDeadband false the result is the raw comparison and the deadband latch is left
     * untouched.
     */
    protected boolean evaluate(QualifiedValue value, boolean includeDeadband) {
        Number setpoint = TypeUtilities.toNumber(getProperties().getOrDefault(spProp));
        boolean isActive = op.evaluate(TypeUtilities.toNumber(value.getValue()), setpoint);

        // Once the raw comparison says inactive, that result stands only if the deadband agrees;
        // otherwise the alarm stays active.
        if (includeDeadband && dbw != null) {
            if (isActive) {
                dbw.updateActive(setpoint);
            } else {
                if (!dbw.updateInactive(setpoint, value)) {
                    isActive = true; // we're still active if deadband hasn't predicted an inactive
                }
            }
        }
        return isActive;
    }

    @Override
    public boolean evaluate(QualifiedValue value) {
        return evaluate(value, true);
    }

    @Override
    public boolean isValid(QualifiedValue value) {
        // Null and non-numeric values are rejected here because evaluate converts the raw value to
        // a Number without any such check.
        return super.isValid(value) && value.getValue() != null && TypeUtilities.isNumber(value.getValue().getClass());
    }

    @Override
    public boolean isValidAfterTimeDeadband(QualifiedValue value, AlarmStateTransition transition) {
        // The deadband latch must not be updated here, or a time-deadband check could clear or set
        // it as a side effect.
        boolean active = evaluate(value, false); // don't include deadband while validating time based deadband
        // True when the raw state agrees with the pending transition, whether Active or any other
        // transition.
        boolean ret = active && transition == AlarmStateTransition.Active
            || !active && transition != AlarmStateTransition.Active;

        // If there is a "pending" activation that is swallowed by a time deadband, then we need to reset the
        // deadband evaluation point.
        if (!ret && transition == AlarmStateTransition.Active) {
            // The activation never took effect, so the latch set while it was pending has to be
            // cleared or a later inactive value would be held active.
            resetDeadband();
        }

        return ret;
    }

    public void resetDeadband() {
        if (dbw != null) {
            dbw.reset();
        }
    }

    /**
     * Holds the deadband latch: lastStateActive is set on an active evaluation and cleared only
     * once the deadband predicts inactivity or reset is called.
     */
    protected class DeadbandWrapper {
        Deadband db;
        Number setpoint;
        boolean lastStateActive = false;

        public DeadbandWrapper(@Nullable DeadbandMode mode) {
            // A missing deadband setting defaults to 1.0.
            double deadband = getProperties().getNonNull(CommonAlarmProperties.Deadband, 1.0);

            // Any mode other than Absolute, including null, uses percent, scaled over the span of
            // SetpointA and SetpointB.
            if (mode == DeadbandMode.Absolute) {
                db = Deadband.createAbsolute(deadband, false);
            } else {
                db = Deadband.createPercent(
                    getProperties().getOrDefault(AlarmModeProperties.SetpointA),
                    getProperties().getOrDefault(AlarmModeProperties.SetpointB),
                    deadband
                );
            }
        }

        /**
         * Returns true when the value counts as inactive. It always returns true when the latch is
         * not set.
         */
        public boolean updateInactive(Number sp, QualifiedValue qv) {
            if (!lastStateActive) {
                return true;
            }

            boolean ret;

            if (qv == null) {
                // A null value can't be compared, so the answer depends only on whether a setpoint
                // was ever recorded.
                ret = setpoint != null;
            } else {
                setpoint = sp;
                // The limit is reapplied on each call so changes to the Deadband setting take
                // effect without rebuilding the wrapper.
                db.setLimit(getProperties().getOrDefault(CommonAlarmProperties.Deadband));
                ret = db.hasChanged(setpoint, TypeUtilities.toNumber(qv.getValue())).isChanged();
            }

            if (ret) {
                lastStateActive = false; // clear latched state if we've predicted inactivity
            }

            return ret; // see if we're "inactive" according to deadband
        }

        public void updateActive(Number sp) {
            setpoint = sp;

            if (!lastStateActive) {
                lastStateActive = true;
            }
        }

        public void reset() {
            lastStateActive = false;
        }
    }
}
