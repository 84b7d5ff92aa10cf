/*
 * Combines two numeric comparisons against separate setpoints into one band test. The inherited
 * comparison handles setpoint A, and a second single condition handles setpoint B. The two results
 * are joined with AND for an inside band or OR for outside. Each half keeps its own deadband
 * state, and both are evaluated and reset together.
 */
package com.garvozo.ignition.gateway.alarming.evaluation.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * A lightweight condition that holds two SingleNumericComparisonConditions, with the option to AND the two
 * conditions together. Each single condition performs their own numeric conversion.
 *
 */
public class DoubleNumericComparisonCondition extends SingleNumericComparisonCondition {
    /**
     * Comparison against setpoint B, built with the same properties and deadband setting as this
     * object.
     */
    SingleNumericComparisonCondition second;

    /**
     * True joins the halves with AND, false with OR.
     */
    boolean inside;

    public DoubleNumericComparisonCondition(QualifiedValuePropertySource properties,
                                            Property<Double> spAProp,
                                            ComparisonOperator opA,
                                            Property<Double> spBProp,
                                            ComparisonOperator opB,
                                            boolean inside,
                                            boolean deadbandEnabled)
    {
        super(properties, spAProp, opA, deadbandEnabled);

        second = new SingleNumericComparisonCondition(properties, spBProp, opB, deadbandEnabled);
        this.inside = inside;
    }

    @Override
    protected boolean evaluate(QualifiedValue value, boolean includeDeadband) {
        boolean a = super.evaluate(value, includeDeadband);
        boolean b = second.evaluate(value, includeDeadband);

        // Both halves are always evaluated, so each deadband updates even when the other half
        // already decides the result. For example, with A `>=10` and B `<=20`, a value of 15 is
        // inside because both are true.
        return (inside && a && b) || (!inside && (a || b));
    }

    /**
     * Both halves must be cleared, or one side could keep holding the alarm active after a reset.
     */
    @Override
    public void resetDeadband() {
        super.resetDeadband();
        second.resetDeadband();
    }
}
