/*
 * Compares a numeric value with a setpoint property using one operator. An optional deadband can
 * hold the alarm active after the comparison turns false. The setpoint is re-read on every call.
 * When the deadband is enabled, an inner wrapper remembers whether the alarm was last active and
 * the setpoint at that time. The wrapper keeps reporting active until the Deadband reports the
 * value has changed away from that setpoint. The time-deadband check evaluates without touching
 * this state.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.tags.evaluation.util.Deadband;

import javax.annotation.Nonnull;

/**
 * A lightweight condition that makes a numeric comparison.
 *
 */
public class SingleNumericComparisonCondition extends AbstractAlarmCondition {
    /**
     * Operator applied as `value op setpoint`.
     */
    ComparisonOperator op;

    Property<Double> spProp;

    /**
     * Stays null when the deadband is disabled, and every deadband step is then skipped.
     */
    DeadbandWrapper dbw;

    public SingleNumericComparisonCondition(QualifiedValuePropertySource properties,
                                            @Nonnull Property<Double> spProp,
                                            @Nonnull ComparisonOperator op,
                                            boolean deadbandEnabled)
    {
        super(properties);

        this.op = op;
        this.spProp = spProp;

        if (deadbandEnabled)
            this.dbw = new DeadbandWrapper();
    }

    protected boolean evaluate(QualifiedValue value, boolean includeDeadband) {
        // Read per call so that setpoint changes take effect on the next value.
        Number setpoint = TypeUtilities.toNumber(getProperties().getOrDefault(spProp));

        boolean isActive = op.evaluate(TypeUtilities.toNumber(value.getValue()), setpoint);

        // When the comparison is false but the deadband says the value has not yet moved far
        // enough, the result is forced back to active. For example, with an above-50 alarm and a
        // value falling to 49.5, it stays active while the Deadband reports no change between 50
        // and 49.5.
        if (includeDeadband && dbw != null) {
            if (isActive)
                dbw.updateActive(setpoint);
            else
                if (!dbw.updateInactive(setpoint, value))
                    isActive = true;
        }

        return isActive;
    }

    @Override
    public boolean evaluate(QualifiedValue value){
        return evaluate(value, true);
    }

    @Override
    public boolean isValid(QualifiedValue value) {
        return super.isValid(value) && value.getValue() != null && TypeUtilities.isNumber(value.getValue().getClass());
    }

    @Override
    public boolean isValidAfterTimeDeadband(QualifiedValue value, AlarmStateTransition transition) {
        // Passing false keeps the deadband state untouched during this check.
        boolean active = evaluate(value, false);

        // Passes when the raw comparison agrees with the transition: active with Active, or
        // inactive with any other transition.
        boolean ret = active && transition == AlarmStateTransition.Active ||
                (!active && (transition != AlarmStateTransition.Active));

        // An Active transition that no longer holds clears the latched state, so a later false
        // comparison is not held active.
        if (!ret && transition == AlarmStateTransition.Active) {
            resetDeadband();
        }

        return ret;
    }

    public void resetDeadband() {
        if (dbw != null)
            dbw.reset();
    }


    /**
     * Helper class to hold the deadband logic.
     *
     */
    protected class DeadbandWrapper {
        /**
         * Its limit is replaced from the Deadband property before each comparison. Its mode
         * follows DeadbandEvalMode, using EngLow and EngHigh for percent.
         */
        Deadband db;

        /**
         * Setpoint recorded at the last active or inactive update.
         */
        Number setpoint;

        /**
         * True after an active result, until a return to inactive is allowed or reset is called.
         */
        boolean lastStateActive = false;

        public DeadbandWrapper() {
            if (getProperties().getOrDefault(CommonAlarmProperties.DeadbandEvalMode) == DeadbandMode.Absolute) {
                this.db = Deadband.createAbsolute(1, false);
            } else {
                this.db = Deadband.createPercent(getProperties().getOrDefault(WellKnownTagProps.EngLow),
                                getProperties().getOrDefault(WellKnownTagProps.EngHigh), 1);
            }
        }

        /**
         * @return true if returning to inactive
         */
        public boolean updateInactive(Number sp, QualifiedValue qv) {
            // With no earlier active state there is nothing to hold, so an inactive result is
            // allowed.
            if (!lastStateActive) // never been active - first time
                return true;

            boolean ret;

            if (qv == null) {
                // No value to compare against; go inactive only if a setpoint was recorded.
                ret = setpoint != null;
            } else {
                // The setpoint is taken before comparing, so the value is tested against the
                // current setpoint.
                this.setpoint = sp;
                this.db.setLimit(getProperties().getOrDefault(CommonAlarmProperties.Deadband));

                ret = this.db.hasChanged(setpoint, TypeUtilities.toNumber(qv.getValue())).isChanged();
            }

            // In either case, once we change state, we are inactive
            if (ret)
                lastStateActive = false;

            return ret;
        }

        /**
         * Records the setpoint each time the comparison is active, so a later inactive check
         * measures from it.
         */
        public void updateActive(Number sp) {
            this.setpoint = sp;
            if (!lastStateActive)
                lastStateActive = true;
        }

        public void reset() {
            this.lastStateActive = false;
        }
    }
}
