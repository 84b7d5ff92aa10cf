/*
 * Decides whether a PropertySet passes a list of sub-conditions joined by AND, where each
 * sub-condition is true if any of its properties matches. For example, requiredProperty(A, 5, op)
 * then anyRequiredProperty([B, C], "x", Like) passes only if A matches 5 and either B or C matches
 * "x".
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

	private List<SubPropertyCondition> andConds = new ArrayList<>();

	@Override
	public boolean passes(PropertySet target) {
		// An empty condition rejects every set, unlike AbstractFilter, which passes everything
		// when it has no conditions.
		if (andConds.isEmpty())
			return false;

		for (SubPropertyCondition c : andConds) {
			if (!c.check(target))
				return false;
		}

		return true;
	}

	public BasicPropertyCondition requiredProperty(Property<?> property, Object value, ComparisonOperator op) {
		andConds.add(new SubPropertyCondition(property, value, op));
		return this;
	}
	
	/**
	 * The list is stored as given, so later changes to it change this condition.
	 */
	public BasicPropertyCondition anyRequiredProperty(List<Property<?>> properties, Object value, ComparisonOperator op) {
		andConds.add(new SubPropertyCondition(properties, value, op));
		return this;
	}
	
	/**
	 * Flattens the properties of all sub-conditions in order, keeping duplicates.
	 */
	public List<Property<?>> getProperties() {
		return andConds.stream().flatMap(cond -> cond.props.stream())
				.collect(Collectors.toList());
	}
	
	protected static class SubPropertyCondition implements Serializable {
		List<Property<?>> props;
		Object value;
		ComparisonOperator op;
		/**
		 * Null until the first non-null numeric target value is seen. It then stays true for the
		 * life of the object, and value stays converted.
		 */
		Boolean isNumeric = null;
		/**
		 * Built lazily on the first Like check and cached. Because it is transient, it is rebuilt
		 * after deserialization.
		 */
		transient SimplePatternSearcher pattern;
		
		public SubPropertyCondition(Property<?> property, Object value, ComparisonOperator op) {
			this.props = new ArrayList<>(1);
			props.add(property);
			this.value = value;
			this.op = op;
		}

		public SubPropertyCondition(List<Property<?>> properties, Object value, ComparisonOperator op) {
			this.props = properties;
			this.value = value;
			this.op = op;
		}
		
		public boolean check(PropertySet target) {
			boolean found = false;
			for (Property<?> prop : props) {
				Object targetVal = target.get(prop);
				// Missing or null properties are skipped, so a sub-condition whose properties are
				// all null is false.
				if (targetVal == null)
					continue;

				if (TypeUtilities.isNumber(targetVal.getClass()) && isNumeric == null) {
					isNumeric = true;
					try {
						value = TypeUtilities.toNumber(value);
					} catch (ClassCastException cce) {
						// A value that cannot become a number cannot be compared with a numeric
						// property, so this is reported as a bad argument.
						throw new IllegalArgumentException(String.format("The operator '%s' is not valid for property '%s'.", op, prop.getName()));
					}
				}

				if (isNumeric != null && isNumeric) {
					found = op.evaluate(TypeUtilities.toNumber(targetVal), (Number) value);
				} else if (ComparisonOperator.Like == op) {

					// A Like condition with a null value cannot match, so the next property is
					// tried.
					if (value == null)
						continue;
					
					if (pattern == null)
						pattern = new SimplePatternSearcher(value.toString());
					found = pattern.matches(targetVal.toString());

				} else {
					// The non-numeric path compares string forms and passes the condition value
					// first, while the numeric path passes the target value first.
					found = op.evaluate(value == null ? null : value.toString(),
							targetVal.toString());
				}
				
				if (found)
					break;
			}
			
			return found;
		}
	}
}
