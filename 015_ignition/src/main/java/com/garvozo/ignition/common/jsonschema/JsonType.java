package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;

import java.math.BigDecimal;

/**
 * The value types a schema's "type" keyword names. Besides the JSON types, a schema may name
 * Ignition's date (epoch milliseconds) and dataset types. {@link #toString()} gives the name used
 * in schemas, such as "string".
 */
public enum JsonType {
    OBJECT("object"),
    ARRAY("array"),
    STRING("string"),
    NUMBER("number"),
    INTEGER("integer"),
    BOOLEAN("boolean"),
    NULL("null"),
    DATE("date"),
    DATASET("dataset");

    private final String value;

    JsonType(String value) {
        this.value = value;
    }

    /**
     * @throws IllegalArgumentException if the name is not a known type
     */
    public static JsonType fromValue(String value) {
        for (JsonType t : values()) {
            // The match is case-sensitive, so "String" is rejected.
            if (t.value.equals(value)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown JSON type '" + value + "'");
    }

    /**
     * The JSON type of a value; a number without a fraction is an {@link #INTEGER}.
     */
    public static JsonType of(JsonElement element) {
        // A missing value (Java null) counts as a JSON null, so callers can pass an absent member
        // directly.
        if (element == null || element.isJsonNull()) {
            return NULL;
        } else if (element.isJsonObject()) {
            return OBJECT;
        } else if (element.isJsonArray()) {
            return ARRAY;
        }
        // Objects, arrays and nulls are handled above, so the element is a primitive here.
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return BOOLEAN;
        } else if (primitive.isNumber()) {
            try {
                BigDecimal number = primitive.getAsBigDecimal();
                // Trailing zeros are stripped before the scale is read. 2.0 becomes 2 with scale 0
                // and is an integer, and 1000 becomes 1E+3 with scale -3, also an integer. 2.5
                // keeps scale 1 and is a number.
                return number.stripTrailingZeros().scale() <= 0 ? INTEGER : NUMBER;
            } catch (NumberFormatException e) {
                // NaN and infinities are numbers without an integral value
                return NUMBER;
            }
        } else {
            // Any primitive that is neither boolean nor number is a string.
            return STRING;
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
