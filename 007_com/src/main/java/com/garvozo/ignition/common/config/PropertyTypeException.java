/*
 * Reports a value that does not fit a property's declared type, as a ClassCastException subtype.
 */
package com.garvozo.ignition.common.config;

public class PropertyTypeException extends ClassCastException {

    public PropertyTypeException() {
        super();
    }

    public PropertyTypeException(String s) {
        super(s);
    }

    public PropertyTypeException(Property<?> targetProperty, Object value) {
        super(messageFor(targetProperty, value));
    }

    /**
     * For Integer 5 and a String property "name", the text reads Value '5', of type 'Integer',
     * cannot be converted to the type 'String'…; a null value shows type 'unknown'.
     */
    protected static String messageFor(Property<?> targetProperty, Object value) {
        return String.format(
            "Value '%s', of type '%s', cannot be converted to the type '%s' which is expected by the property '%s'.",
            value,
            (value == null ? "unknown" : value.getClass().getSimpleName()),
            targetProperty.getType().getSimpleName(),
            targetProperty.getName()
        );
    }
}
