/*
 * Turns the alarm mode in a property source into a condition object. Equality is the fallback
 * mode, the numeric modes take their comparison operators from the inclusive flags, and deadband
 * handling is on when the deadband is positive or bound. A mode with no case yields a
 * NoOpCondition. Any other result is wrapped in an AnyChangeCondition when the AnyChange flag is
 * set and the mode lists that property.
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
 * Builds alarm conditions.
 */
public class AlarmConditionFactory {

    /**
     * Throws if reached, for example through reflection; the class offers only static methods.
     */
    private AlarmConditionFactory() {
        throw new IllegalStateException("Utility class");
    }

    public static AlarmCondition create(QualifiedValuePropertySource properties) {
        AlarmMode mode = properties.getNonNull(AlarmModeProperties.Mode, AlarmMode.Equality);

        // A deadband of 0.5 turns handling on, and 0 turns it off unless the property is bound,
        // because a bound value can differ from the one read here.
        boolean deadbandEnabled = TypeUtilities.toDouble(properties.getOrDefault(CommonAlarmProperties.Deadband)) > 0
            || isBound(properties, CommonAlarmProperties.Deadband);
        
        AlarmCondition ret;
        
        switch (mode) {
            case BelowValue:
                // Inclusive defaults to true; with setpoint 10, inclusive alarms at 10 and below,
                // and non-inclusive alarms only below 10.
                ret = new SingleNumericComparisonCondition(
                        properties,
                        AlarmModeProperties.SetpointA,
                        properties.getNonNull(AlarmModeProperties.InclusiveA, true) ? ComparisonOperator.LessThanEqual : ComparisonOperator.LessThan,
                        deadbandEnabled
                );
                break;
            case AboveValue:
                ret = new SingleNumericComparisonCondition(
                        properties,
                        AlarmModeProperties.SetpointA,
                        properties.getNonNull(AlarmModeProperties.InclusiveA, true) ? ComparisonOperator.GreaterThanEqual : ComparisonOperator.GreaterThan,
                        deadbandEnabled
                );
                break;
            case Equality:
                ret = new SingleNumericComparisonCondition(
                        properties,
                        AlarmModeProperties.SetpointA,
                        ComparisonOperator.Equal,
                        deadbandEnabled
                );
                break;
            case Inequality:
                ret = new SingleNumericComparisonCondition(
                        properties,
                        AlarmModeProperties.SetpointA,
                        ComparisonOperator.NotEqual,
                        false // no deadband for NotEqual
                );
                break;
            case BetweenValues: {
                boolean incA = properties.getNonNull(AlarmModeProperties.InclusiveA, true);
                boolean incB = properties.getNonNull(AlarmModeProperties.InclusiveB, true);
                // With A=10 and B=20 and both inclusive, the operators are value >= 10 and value
                // <= 20.
                ret = new DoubleNumericComparisonCondition(
                        properties,
                        AlarmModeProperties.SetpointA, incA ? ComparisonOperator.GreaterThanEqual : ComparisonOperator.GreaterThan,
                        AlarmModeProperties.SetpointB, incB ? ComparisonOperator.LessThanEqual : ComparisonOperator.LessThan,
                        true,
                        deadbandEnabled
                );
                break;
            }
            case OutOfEngRange:
            // Both modes compare with < or <= against SetpointA and > or >= against SetpointB;
            // OutOfEngRange differs only in the flag inversion below.
            case OutsideValues: {
                Property<Double> spAProp = AlarmModeProperties.SetpointA;
                Property<Double> spBProp = AlarmModeProperties.SetpointB;

                boolean incA = properties.getNonNull(AlarmModeProperties.InclusiveA, true);
                boolean incB = properties.getNonNull(AlarmModeProperties.InclusiveB, true);

                //
                // Note that this is where we account for inversion for OutOfRange.
                //
                if (mode == AlarmMode.OutOfEngRange) {
                    // Inverting the flags means the default inclusive true gives strict operators:
                    // with A=0 and B=100 that is < 0 and > 100, so the range edges themselves do
                    // not alarm.
                    incA = !incA;
                    incB = !incB;
                }

                ret = new DoubleNumericComparisonCondition(
                        properties,
                        spAProp, incA ? ComparisonOperator.LessThanEqual : ComparisonOperator.LessThan,
                        spBProp, incB ? ComparisonOperator.GreaterThanEqual : ComparisonOperator.GreaterThan,
                        false,
                        deadbandEnabled
                );

                break;
            }
            case Bit:
                ret = new BitCondition(properties);
                break;
            case BadQuality:
                ret = new BadQualityCondition();
                break;
            case WhenTrue:
                ret = BooleanCondition.whenTrue();
                break;
            case WhenFalse:
                ret = BooleanCondition.whenFalse();
                break;
            case AnyChange:
                ret = new AnyChangeCondition(properties, deadbandEnabled);
                break;
            case OnCondition:
                ret = new FreeformBooleanCondition(properties);
                break;
            default:
                ret = null;
                break;
        }

        // ret is null only from the default branch, since every listed case assigns one. The
        // AnyChange wrap needs both the flag and a mode that declares AnyChange among its
        // properties, so the flag on any other mode is ignored.
        if (ret == null) {
            ret = new NoOpCondition(); // unknown mode: fall back to a condition that never goes active
        } else if (properties.getNonNull(AlarmModeProperties.AnyChange, false)
                && mode.getProperties().contains(AlarmModeProperties.AnyChange))
            ret = new AnyChangeCondition(properties, deadbandEnabled, ret);

        return ret;
    }

    /**
     * True only when the source is an AlarmPropertyModel that reports the property as bound; any
     * other source counts as unbound.
     */
    protected static boolean isBound(QualifiedValuePropertySource ps, Property<?> prop) {
        return ps instanceof Alarm.AlarmPropertyModel && ((Alarm.AlarmPropertyModel) ps).isBound(prop);
    }

}
