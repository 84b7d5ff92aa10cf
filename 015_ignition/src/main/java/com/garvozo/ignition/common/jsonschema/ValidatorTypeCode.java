package com.garvozo.ignition.common.jsonschema;

/**
 * The schema keywords that have a validator. The validator of a keyword is the class named after
 * it, for example "dynamicSuggestions" is read by {@link DynamicSuggestionsValidator}; "$ref" is
 * looked up without its "$".
 */
public enum ValidatorTypeCode {
    /**
     * The values are the keywords as written. "$ref" is stored without its "$".
     */
    REF("ref"),
    TYPE("type"),
    ENUM("enum"),
    PROPERTIES("properties"),
    REQUIRED("required"),
    ITEMS("items"),
    ANY_OF("anyOf"),
    ONE_OF("oneOf"),
    EXTENSION("extension"),
    SUGGESTIONS("suggestions"),
    DYNAMIC_SUGGESTIONS("dynamicSuggestions"),
    VISIBLE_WHEN("visibleWhen");

    private final String value;

    ValidatorTypeCode(String value) {
        this.value = value;
    }

    /**
     * @return the keyword, as written in a schema.
     */
    public String getValue() {
        return value;
    }

    /**
     * @throws IllegalArgumentException if no validator reads the keyword
     */
    public static ValidatorTypeCode fromValue(String value) {
        // The match is exact and case-sensitive.
        for (ValidatorTypeCode code : values()) {
            if (code.value.equals(value)) {
                return code;
            }
        }
        // The message is only the keyword, so a caller must catch this for any keyword without a
        // validator.
        throw new IllegalArgumentException(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
