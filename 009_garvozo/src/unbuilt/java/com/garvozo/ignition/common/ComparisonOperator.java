package com.garvozo.ignition.common;

import com.garvozo.ignition.common.util.SimplePatternSearcher;

/**
 * Comparison operators for numbers and strings. The member <code>str</code> is the displayed value.
 */
public enum ComparisonOperator {
	
	GreaterThan(">"), 
	GreaterThanEqual(">="), 
	LessThan("<"), 
	LessThanEqual("<="), 
	Equal("="), 
	NotEqual("!="),
	Like("like");
	
	
	private String str;
	
	
	private ComparisonOperator(String strVal) {
		str = strVal;
	}
	
	/**
	 * Matches the string to the correct ComparisonOperator, by name (ignoring case) or by display value.
	 * 
	 * @param value
	 * @return
	 */
	public static ComparisonOperator fromString(final String value) {

        for (ComparisonOperator co : values()) {
             // Name matching ignores case, but display matching does not: "greaterthan" and ">"
             // both give GreaterThan. A null value matches nothing and throws.
             if ( co.name().equalsIgnoreCase(value) || co.getDisplayValue().equals(value) )
                 return co;
         }

         throw new IllegalArgumentException(String.format("The enum ComparisonOperator does not contain the value '%s'", value));
	}
	
	/**
	 * Gets the string representation of this operator. This is the actual human readable value.
	 * 
	 * @return
	 */
	public String getDisplayValue() {
		return str;
	}
	
	@Override
	public String toString() {
		return str;
	}
	
	/**
	 * Evaluates the two inputs using this operator. Considers GreaterThanEqual, etc.
	 * 
	 * @param left The left input.
	 * @param right The right input.
	 * @return Whether the specified relation is true.
	 */
	public boolean evaluate(Number left, Number right) {
		if(left == null || right == null) 
			return false;
	
		// Both sides are compared as doubles, so 1 and 1.0 are Equal. A NaN makes every case false
		// except NotEqual. Like has no numeric meaning and gives false.
		switch(this) {
			case GreaterThan:
				return left.doubleValue() > right.doubleValue();
			case GreaterThanEqual:
				return left.doubleValue() >= right.doubleValue();
			case LessThan:
				return left.doubleValue() < right.doubleValue();
			case LessThanEqual:
				return left.doubleValue() <= right.doubleValue();
			case Equal:
				return left.doubleValue() == right.doubleValue();
			case NotEqual:
				return left.doubleValue() != right.doubleValue();
		}
		return false;
	}
	
	/**
	 * Evaluates the two string inputs using this operator. Only Equal, NotEqual (both ignoring case) and Like are
	 * valid for strings.
	 * 
	 * @param left The left input.
	 * @param right The right input.
	 * @return Whether the specified relation is true.
	 */
	public boolean evaluate(String left, String right) {
		if (left == null || right == null)
			return false;

		// Equality ignores case. Ordering operators have no string meaning and throw.
		switch (this) {
		case Equal:
			return left.equalsIgnoreCase(right);
		case NotEqual:
			return !left.equalsIgnoreCase(right);
		case Like:
			return SimplePatternSearcher.matches(left, right);
		default:
			throw new IllegalArgumentException("The operator '" + getDisplayValue() + "' is not valid for strings.");
		}


	}
}
