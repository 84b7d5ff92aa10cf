/*
 * Tests a property set against three groups of criteria: properties that must be present, required
 * comparisons that must all hold, and optional comparisons of which at least one must hold when
 * any exist. Builder methods add to each group. Each comparison looks its property up by name,
 * reads the target's value or default, and compares numerically or as text.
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

    boolean passOnAny = false;

    private List<SubPropertyCondition> andConds = new ArrayList<>();
    private List<SubPropertyCondition> orConds = new ArrayList<>();

    private Set<Property> defined = new HashSet<>();

    public PropertyCondition() {
    }

    @Override
    public boolean passes(PropertySet target) {
        // With no criteria at all the condition fails rather than passes.
        if (andConds.size() == 0 && orConds.size() == 0 && defined.size() == 0) {
            return false;
        }
        if (defined.size() > 0) {
            for (Property p : defined) {
                if (!target.contains(p)) {
                    return false;
                }
            }
        }
        if (andConds.size() > 0) {
            for (SubPropertyCondition c : andConds) {
                if (!c.check(target)) {
                    return false;
                }
            }
        }

        // Optional comparisons are consulted only after all required checks pass; with none
        // present the set passes.
        if (orConds.size() > 0) {

            for (SubPropertyCondition c : orConds) {
                if (c.check(target)) {
                    return true;
                }
            }
            return false;
        }

        return true;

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
        // Presence is checked with a new Object-typed property of that name.
        defined.add(new BasicProperty<>(property, Object.class));
        return this;
    }

    protected static class SubPropertyCondition implements Serializable {

        Property<?> prop;
        Object value;
        ComparisonOperator op;
        Boolean isNumeric = null;

        public SubPropertyCondition(String propName, Object value, ComparisonOperator op) {

            // Known alarm property names get their directory entry; any other name gets a plain
            // Object-typed property.
            prop = WellKnownAlarmPropertyDirectory.get(propName);
            if (prop == null) {
                prop = new BasicProperty<>(propName, Object.class);
            }
            this.value = value;
            this.op = op;
        }

        public boolean check(PropertySet target) {

            Object targetVal = target.getOrDefault(prop);
            // A missing value matches only a null expected value.
            if (targetVal == null) {
                return value == null;
            }

            // The first numeric target converts the expected value to a number once and records
            // that in isNumeric, so later checks reuse it; with target 7, the operator then gets 7
            // and the converted value, in that order. A ClassCastException from the conversion
            // becomes IllegalArgumentException.
            if (TypeUtilities.isNumber(targetVal.getClass()) && isNumeric == null) {
                isNumeric = true;
                try {
                    value = TypeUtilities.toNumber(value);
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException(String.format("The operator '%s' is not valid for property '%s'.", op.toString(), prop.getName()));
                }
            }

            if (isNumeric != null && isNumeric) {

                return op.evaluate(TypeUtilities.toNumber(targetVal), (Number) value);
            } else {
                // On the text path the expected value goes first and the target second, the
                // reverse of the numeric path.
                return op.evaluate((value == null ? null : value.toString()), targetVal.toString());
            }
        }
    }


}
