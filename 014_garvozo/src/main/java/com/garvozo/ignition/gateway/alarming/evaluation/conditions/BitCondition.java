package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * Determines if a bit in a value is true or false. If this bit is non-zero, then this condition returns true,
 * unless, the bitOnZero property is true, then the logic is reversed.
 *
 */
public class BitCondition extends AbstractAlarmCondition {

    public BitCondition(QualifiedValuePropertySource properties) {
        super(properties);
    }

    @Override
    public boolean isValid(QualifiedValue value) {
        // Needs a non-null numeric value so toLong in evaluate has something to convert.
        return super.isValid(value) && value.getValue() != null && TypeUtilities.isNumber(value.getValue().getClass());
    }

    @Override
    public boolean evaluate(QualifiedValue value) {

        //Logic for configurable bit alarm position
        int pos = props.getNonNull(AlarmModeProperties.BitPosition, 0);
        boolean onZero = props.getNonNull(AlarmModeProperties.BitOnZero, false);

        // Position wraps modulo 64, e.g. position 65 reads bit 1; a negative position gives a
        // negative remainder, which Java's shift masks to the low 6 bits.
        long v = TypeUtilities.toLong(value.getValue());

        boolean isOne = ((v >>> (pos%Long.SIZE)) & 1) == 1;
        // Same as isOne XOR onZero: onZero reports the bit when it is clear.
        return (isOne && !onZero) || (onZero && !isOne);
    }

}
