/*
 * Maps the two response-mode strings to enum constants and back, where getValue gives the string
 * and fromValue matches it regardless of case, so "Form_Post" resolves to FORM_POST.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import java.util.Objects;

public enum OAuth2AuthorizationResponseMode {
    QUERY("query"),
    FORM_POST("form_post");

    private final String value;

    OAuth2AuthorizationResponseMode(String value) {
        this.value = Objects.requireNonNull(value, "value cannot be null");
    }

    public String getValue() {
        return value;
    }

    public static OAuth2AuthorizationResponseMode fromValue(String value) {
        if (FORM_POST.value.equalsIgnoreCase(value)) {
            return FORM_POST;
        } else if (QUERY.value.equalsIgnoreCase(value)) {
            return QUERY;
        }

        // Null also lands here, since equalsIgnoreCase returns false for a null argument.
        throw new IllegalArgumentException("Unsupported value: " + value);
    }
}
