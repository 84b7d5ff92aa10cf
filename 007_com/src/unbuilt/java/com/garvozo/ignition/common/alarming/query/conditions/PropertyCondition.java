/*
 * Tests a property set against three groups of rules: properties that must be present, required
 * comparisons that must all hold, and optional comparisons of which at least one must hold when
 * any exist. The builder methods add to these groups and return this for chaining. Each comparison
 * resolves its property name through the well-known alarm property directory, falling back to a
 * plain Object-typed property. It switches to numeric comparison once a target value is numeric.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PropertyCondition implements Condition<PropertySet> {

    @SuppressWarnings("unused")
    boolean passOnAny = false;

    private List<SubPropertyCondition> andConds = new ArrayList<>();
    private List<SubPropertyCondition> orConds = new ArrayList<>();
    private Set<Property> defined = new HashSet<>();


    @Override
    public boolean passes(final PropertySet target) {
        // A condition with no rules at all rejects every set rather than accepting it.
        if (andConds.isEmpty() && orConds.isEmpty() && defined.isEmpty())
            return false;

        for (Property p : defined) {
            if (!target.contains(p))
                return false;
        }

        for (SubPropertyCondition c : andConds) {
            if (!c.check(target))
                return false;
        }

        // Required comparisons run before optional ones, so one failing required rule gives false
        // even when an optional rule would hold.
        for (SubPropertyCondition c : orConds) {
            if (c.check(target))
                return true;
        }

        // Reached only when no optional rule passed, so the result is true only if there were no
        // optional rules at all.
        return orConds.isEmpty();
    }

    public PropertyCondition requiredProperty(String property, Object value, ComparisonOperator op) {
        andConds.add(new SubPropertyCondition(property, value, op));
        return this;
    }

    public PropertyCondition optionalProperty(String property, Object value, ComparisonOperator op) {
        orConds.add(new SubPropertyCondition(property, value, op));
        return this;
    }

    public PropertyCondition defined(String property) {
        defined.add(new BasicProperty<>(property, Object.class));
        return this;
    }



    protected static class SubPropertyCondition implements Serializable {
        Property<?> prop;
        Object value;
        ComparisonOperator op;
        /**
         * Null until the first check against a numeric target value, after which it stays true;
         * the expected value is converted to a Number once at that point.
         */
        Boolean isNumeric = null;

        public SubPropertyCondition(String propName, Object value, ComparisonOperator op) {
            prop = WellKnownAlarmPropertyDirectory.get(propName);
            if (prop == null) {
                prop = new BasicProperty<>(propName, Object.class);
            }
            this.value = value;
            this.op = op;
        }

        public boolean check(PropertySet target) {
            Object targetVal = target.getOrDefault(prop);

            // A missing target value passes only when the expected value is also null.
            if (targetVal == null) {
                return value == null;
            }

            // TYPE CAST TO NUMBER IF NECESSARY
            if (TypeUtilities.isNumber(targetVal.getClass()) && isNumeric == null) {
                // The first numeric target fixes numeric mode and converts the expected value
                // once, and later checks take the numeric path even when their target value is not
                // numeric. An expected value that cannot become a number is reported as an
                // IllegalArgumentException naming the operator and the property.
                isNumeric = true;

                try  {
                    value = TypeUtilities.toNumber(value);
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException(String.format("The operator '%s' is not valid for property '%s'.", op.toString(), prop.getName()));
                }
            }

            // Numeric mode passes the target value first and the expected value second. String
            // mode passes the expected text first and the target text second, so the argument
            // order given to op differs between the two modes.
            if (isNumeric != null && isNumeric)
                return op.evaluate(TypeUtilities.toNumber(targetVal), (Number) value);
            else
                return op.evaluate(value == null ? null : value.toString(), targetVal.toString());
        }
    }

}
