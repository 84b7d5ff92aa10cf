/*
 * A ClassCastException subtype for values that cannot be converted to a property's declared type.
 * The two-argument constructor builds its message from the property and the value.
 */
package com.garvozo.ignition.common.config;

public class PropertyTypeException extends ClassCastException {
    public PropertyTypeException() {}

    public PropertyTypeException(String s) {
        super(s);
    }

    public PropertyTypeException(Property<?> targetProperty, Object value) {
        super(messageFor(targetProperty, value));
    }

    /**
     * Example: value abc for an Integer property named Port gives: The value 'abc', of type
     * 'String', cannot be converted to the type 'Integer' which is expected by the property
     * 'Port'. A null value shows type 'unknown'.
     */
    protected static String messageFor(Property<?> targetProperty, Object value) {
        return String.format("The value '%s', of type '%s', cannot be converted to the type " +
                                     "'%s' which is expected by the property '%s'.",
                value,
                value == null ? "unknown" : value.getClass().getSimpleName(),
                targetProperty.getType().getSimpleName(),
                targetProperty.getName());


    }
}
