package com.garvozo.ignition.common.tags.search.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.io.Serializable;

/**
 * Check to see if the target tag has a property whose value passes the provided constraint.
 *
 */
public abstract class TagSubCondition<T> implements Serializable {
    // Property to check
    protected Property<?> prop;

    // Value to compare with
    protected Object value;

    // The comparison operator to use
    protected ComparisonOperator op;

    // Indicate whether the target value is numeric or not so that any
    // operator can numeric search.
    protected Boolean isNumeric = null;

    // The wild card searching pattern searcher
    protected transient SimplePatternSearcher pattern;

    public TagSubCondition(Property<?> property, Object value,
                           ComparisonOperator op) {
        this.prop = property;
        this.value = value;
        this.op = op;
    }

    /**
     * Returns whether the target matches this sub-condition.
     */
    public abstract boolean check(T target);

    /**
     * The first numeric actual value switches this sub-condition to numeric mode for good and
     * converts the stored value to a number once.
     */
    protected boolean valueMatch(Object toFind, Object actual) {

        if (TypeUtilities.isNumber(actual.getClass()) && isNumeric == null) {
            isNumeric = true;
            try {
                value = TypeUtilities.toNumber(value);
            } catch (ClassCastException cce) {
                // A search value that cannot become a number is reported as an invalid operator
                // for the property.
                throw new IllegalArgumentException(String.format("The operator '%s' is not valid for property '%s'.",
                    op, prop.getName()));
            }

        }

        if (isNumeric != null && isNumeric) {
            // Once numeric mode is set, later actual values are also converted to numbers, even
            // when they are not numeric.
            return op.evaluate(TypeUtilities.toNumber(actual), (Number) value);
        } else if (ComparisonOperator.Like == op) {
            if (value == null) {
                return false;
            }
            // The pattern is built once from the value and reused; it is transient, so it is
            // rebuilt after deserialisation.
            if (pattern == null) {
                pattern = new SimplePatternSearcher(value.toString());
            }

            return pattern.matches(actual.toString());
        } else {
            // Non-numeric operators other than Like compare the string forms of the two values.
            return op.evaluate(toFind.toString(), actual.toString());
        }
    }

}
