/*
 * Holds one property, value and operator requirement, plus the shared comparison that the
 * condition classes call from their check methods. The first actual value seen decides the mode. A
 * number switches the requirement to numeric comparison for the rest of its life; otherwise values
 * compare as strings, and Like uses a pattern built once from the stored value.
 */
package com.garvozo.ignition.common.tags.search.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.io.Serializable;

public abstract class TagSubCondition<T> implements Serializable {

    protected Property<?> prop;
    protected Object      value;
    protected ComparisonOperator op;

    protected Boolean isNumeric = null;
    /* The pattern matcher, created on first use.  */
    protected transient SimplePatternSearcher pattern;

    public TagSubCondition(Property<?> property, Object value, ComparisonOperator op) {
        this.prop = property;
        this.value = value;
        this.op = op;
    }

    public abstract boolean check( T target);

    protected boolean valueMatch(Object toFind, Object actual) {
        // Runs only while isNumeric is still null, and it is never set back to false. For example,
        // actual Integer 5 with value "5" turns value into a number, and op gets 5 and 5.
        if( TypeUtilities.isNumber(actual.getClass()) && isNumeric == null) {
            // if the actual value is a number on the first iteration, convert the comparison filter to a number for numeric recast.
            isNumeric = true;
            try {
                value = TypeUtilities.toNumber(value);
            } catch( ClassCastException cce) {
                // A value that cannot become a number is reported as an operator that is not valid
                // for this property.
                throw new IllegalArgumentException( String.format("The operator '%s' is not valid for property '%s'.", op.toString(), prop.getName()));
            }
        }
        if( isNumeric != null && isNumeric) {
            return op.evaluate( TypeUtilities.toNumber(actual), TypeUtilities.toNumber(toFind) );
        } else {
            // fall back to string comparison if using the like operator
            if( ComparisonOperator.Like == op) {
                    if( value == null )
                        return false;
                    // The cached pattern comes from the stored value, not from toFind, and is not
                    // rebuilt if value changes.
                    if( pattern == null )
                        pattern = new SimplePatternSearcher(value.toString());
                    return pattern.matches(actual.toString());
                } else {
                    return op.evaluate( toFind.toString(), actual.toString());
                }

        }
    }
}
