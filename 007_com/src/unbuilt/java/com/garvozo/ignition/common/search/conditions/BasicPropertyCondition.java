/*
 * Tests a PropertySet against sub-conditions that must all hold. Each sub-condition passes when at
 * least one of its properties has a non-null value satisfying the comparison. The chaining
 * builders requiredProperty and anyRequiredProperty add sub-conditions, and getProperties flattens
 * every property they reference.
 */
package com.garvozo.ignition.common.search.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.search.Condition;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class BasicPropertyCondition implements Condition<PropertySet> {
	private List<SubPropertyCondition> andConds;

	 /**
     * This class is a simple implementation of a PropertySet condition.
     */
    public BasicPropertyCondition(){
        andConds = new ArrayList<>();
    }

    @Override
    public boolean passes(PropertySet target) {
        // A condition with nothing required fails every target instead of passing vacuously.
        if (andConds.size() == 0) {
            return false;
        }

        if (andConds.size() > 0) {
            for (SubPropertyCondition c : andConds) {
                if (!c.check(target)) {
                    return false;
                }
            }
        }

        return true;
    }

    public BasicPropertyCondition requiredProperty(Property<?> property, Object value, ComparisonOperator op) {
        andConds.add(new SubPropertyCondition(property, value, op));
        return this;
    }

    public BasicPropertyCondition anyRequiredProperty(List<Property<?>> properties, Object value, ComparisonOperator op) {
        andConds.add(new SubPropertyCondition(properties, value, op));
	    return this;
    }
    
    public List<Property<?>> getProperties(){
    	// Duplicates are kept, so a property used by two sub-conditions appears twice.
    	return andConds.stream().flatMap(cond -> cond.props.stream()).collect(Collectors.toList());
    }

    protected static class SubPropertyCondition implements Serializable {
        List<Property<?>> props;
        Object value;
        ComparisonOperator op;
        /**
         * Null until a numeric target value is first seen, then true for good, with value kept in
         * converted form.
         */
        Boolean isNumeric = null;
        /**
         * Built lazily on the first Like check, and rebuilt after deserialization because it is
         * transient.
         */
        transient SimplePatternSearcher pattern;

        public SubPropertyCondition(Property<?> property, Object value, ComparisonOperator op) {
            this.props = new ArrayList<Property<?>>(1);
            this.props.add(property);
            this.value = value;
            this.op = op;
        }

        public SubPropertyCondition(List<Property<?>> properties, Object value, ComparisonOperator op) {
            this.props = properties;
            this.value = value;
            this.op = op;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public boolean check(PropertySet target) {
            boolean found = false;
            for (Property<?> prop : this.props) {
                Object targetVal = target.get(prop);
                // Absent or null properties are skipped; if every one is skipped, the check fails.
                if (targetVal == null) {
                    continue;
                }

                // Converts value to a number only once; a value that cannot be converted becomes
                // an IllegalArgumentException naming the operator and property.
                if (TypeUtilities.isNumber(targetVal.getClass()) && isNumeric == null) {
                    isNumeric = true;
                    try {
                        value = TypeUtilities.toNumber(value);
                    } catch (ClassCastException cce) {
                        throw new IllegalArgumentException(String.format("The operator '%s' is not valid for property '%s'.", op.toString(), prop.getName()));
                    }
                }

                if (isNumeric != null && isNumeric) {
                    // Once the switch is made, later properties are also compared numerically
                    // through toNumber.
                    found = op.evaluate(TypeUtilities.toNumber(targetVal), (Number) value);
                } else if (ComparisonOperator.Like == op) {
                    // A null Like value can never match, so the property is skipped.
                    if (value == null) {
                        continue;
                    }
                    if(pattern == null) pattern = new SimplePatternSearcher(value.toString());
                    found = pattern.matches(targetVal.toString());                    
                } else {
                    // Passes the value's text, or null, first and the target's text second.
                    found = op.evaluate(value == null ? null : value.toString(), targetVal.toString());
                }

                // A single matching property is enough, making each sub-condition an OR across its
                // properties.
                if (found) break;
            }

            return found;
        }
    }
}
