/*
 * Maps the configured alarm mode to a condition object. Every mode reads inclusivity flags and
 * setpoint properties to pick comparison operators. A deadband is enabled when the Deadband
 * property is positive or bound. Unknown modes fall back to a condition that never fires. Any
 * built condition may then be wrapped in an AnyChangeCondition when the AnyChange property is set
 * and the mode lists that property.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.gateway.alarming.evaluation.Alarm;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmCondition;

/**
 * A factory API that generates an AlarmCondition based on the configuration properties.
 *
 */
public class AlarmConditionFactory {

    /**
     * Static-only class; this constructor throws so that no instance is ever created.
     */
    private AlarmConditionFactory() {
        throw new IllegalStateException("Utility class");
    }

    public static AlarmCondition create(QualifiedValuePropertySource properties) {
        // An unset mode falls back to Equality.
        AlarmMode mode = properties.getNonNull(AlarmModeProperties.Mode, AlarmMode.Equality);

        AlarmCondition ret = null;

        // A bound Deadband counts as enabled even while its current value is zero, so a binding
        // that later supplies a limit still has deadband state to use.
        boolean deadbandEnabled = TypeUtilities.toDouble(properties.getOrDefault(CommonAlarmProperties.Deadband)) > 0 ||
            isBound(properties, CommonAlarmProperties.Deadband);

        switch (mode) {
            // When InclusiveA is unset it defaults to true, giving `>=`; false gives a strict `>`.
            case AboveValue:
                ret = new SingleNumericComparisonCondition(properties,
                        AlarmModeProperties.SetpointA,
                        properties.getNonNull(AlarmModeProperties.InclusiveA, true) ? ComparisonOperator.GreaterThanEqual : ComparisonOperator.GreaterThan,
                        deadbandEnabled);
                 break;
            case BelowValue:
                 ret = new SingleNumericComparisonCondition(properties,
                        AlarmModeProperties.SetpointA,
                        properties.getNonNull(AlarmModeProperties.InclusiveA, true) ? ComparisonOperator.LessThanEqual : ComparisonOperator.LessThan,
                         deadbandEnabled);
                 break;
            // Inequality always passes false for the deadband, whatever the Deadband setting.
            case Inequality:
                ret = new SingleNumericComparisonCondition(properties,
                        AlarmModeProperties.SetpointA,
                        ComparisonOperator.NotEqual,
                        false);
                 break;
            case Equality:
                ret = new SingleNumericComparisonCondition(properties,
                        AlarmModeProperties.SetpointA,
                        ComparisonOperator.Equal,
                        deadbandEnabled);
                 break;
            // The band is inside and joined with AND. With both flags inclusive, setpoints 10 and
            // 20 and a value of 10: `10>=10` and `10<=20`, so the alarm is active.
            case BetweenValues: {
                boolean incA = properties.getNonNull(AlarmModeProperties.InclusiveA,true);
                boolean incB = properties.getNonNull(AlarmModeProperties.InclusiveB,true);
                ret = new DoubleNumericComparisonCondition(properties,
                        AlarmModeProperties.SetpointA,
                        incA ? ComparisonOperator.GreaterThanEqual : ComparisonOperator.GreaterThan,
                        AlarmModeProperties.SetpointB,
                        incB ? ComparisonOperator.LessThanEqual : ComparisonOperator.LessThan,
                        true,
                        deadbandEnabled);
                break;
            }
            // Both modes fire when the value is below A or above B, joined with OR.
            case OutsideValues:
            case OutOfEngRange: {
                boolean incA = properties.getNonNull(AlarmModeProperties.InclusiveA, true);
                boolean incB = properties.getNonNull(AlarmModeProperties.InclusiveB, true);
                Property<Double> spAProp = AlarmModeProperties.SetpointA;
                Property<Double> spBProp = AlarmModeProperties.SetpointB;
                // OutOfEngRange inverts the inclusivity flags. With the defaults (true) the
                // operators become strict `<` and `>`. So with setpoints 10 and 20, a value of 10
                // is out of range for OutsideValues but not for OutOfEngRange.
                if (mode == AlarmMode.OutOfEngRange) {
                    incA = !incA;
                    incB = !incB;
                }
                ret = new DoubleNumericComparisonCondition(properties,
                        spAProp,
                        incA ? ComparisonOperator.LessThanEqual : ComparisonOperator.LessThan,
                        spBProp,
                        incB ? ComparisonOperator.GreaterThanEqual : ComparisonOperator.GreaterThan,
                        false,
                        deadbandEnabled);
                break;
            }
            // Ignores all properties, because only the value's quality matters.
            case BadQuality:
                ret = new BadQualityCondition();
                break;
            case AnyChange:
                ret = new AnyChangeCondition(properties, deadbandEnabled);
                break;
            case OnCondition:
                ret = new FreeformBooleanCondition(properties);
                break;
            case Bit:
                ret = new BitCondition(properties);
                break;
            // Any mode not listed yields null, which is replaced below.
            default:
                ret = null;
        }

        // The wrap happens only when AnyChange is true and the mode's property set contains
        // AnyChange. The inner condition then gates the change test.
        if (ret == null)
            ret = new NoOpCondition();
        else if (properties.getNonNull(AlarmModeProperties.AnyChange, false) && mode.getProperties().contains(AlarmModeProperties.AnyChange))
            ret = new AnyChangeCondition(properties,
                    deadbandEnabled,
                    ret);

        return ret;
    }

    /**
     * Only the alarm property model can report a binding; any other source counts as unbound.
     */
    protected static boolean isBound(QualifiedValuePropertySource ps, Property<?> prop) {
        return ps instanceof Alarm.AlarmPropertyModel && ((Alarm.AlarmPropertyModel) ps).isBound(prop);
    }
}
