/*
 * Converts a value to a property's declared type with TypeUtilities.coerceNullSafe, and throws any
 * ClassCastException again as a PropertyTypeException naming the property and value.
 */
package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.TypeUtilities;

public class PropertyUtils {

    public static <T> T coerce(Property<T> target, Object value) throws PropertyTypeException {
        try {
            T ret = (T) TypeUtilities.coerceNullSafe(value, target.getType());
            return ret;
        } catch (ClassCastException cce) {
            throw new PropertyTypeException(target, value);
        }
    }
}
