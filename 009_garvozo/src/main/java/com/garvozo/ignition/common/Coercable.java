package com.garvozo.ignition.common;

/**
 * A special interface that can be implemented by classes if they want to customize the way they get coerced into a
 * different type.
 * <p>
 * This interface is not intended for data comparison - it is only intended to allow finer grain control over data
 * conversion.
 */
public interface Coercable {

	/**
	 * Custom coercion function...
	 * 
	 * @param targetType The type to convert <code>this</code> instance into.
	 * @return The new instance of type <code>targetType</code>.
	 * @throws ClassCastException If a conversion cannot be made, this exception should be thrown.
	 */
	public Object coerceTo(Class<?> targetType) throws ClassCastException;
}
