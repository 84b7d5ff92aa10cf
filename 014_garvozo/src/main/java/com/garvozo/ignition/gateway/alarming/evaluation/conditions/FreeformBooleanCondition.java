package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * An internal implementation of an AlarmCondition that simply evaluates whether to TRUE or FALSE based solely on a
 * boolean property.
 *
 */
public class FreeformBooleanCondition extends AbstractAlarmCondition {

    public FreeformBooleanCondition(QualifiedValuePropertySource properties) {
        super(properties);
    }

    @Override
    public boolean evaluate(QualifiedValue value) {
        // Value under evaluation is ignored; only the ActiveCondition property decides. A missing
        // property reads as false.
        return TypeUtilities.toBool(this.getProperties().getNonNull(AlarmModeProperties.ActiveCondition, false));
    }
}
