package com.garvozo.ignition.common.auth.strategy;

import java.util.Locale;

/**
 * How a client such as the Designer authenticates with the gateway: with a user name and password checked by the
 * gateway ({@link #CLASSIC}) or through an identity provider ({@link #IDENTITY_PROVIDER}).
 */
public enum AuthenticationStrategy {
    CLASSIC,
    IDENTITY_PROVIDER;

    /**
     * Reads a strategy from its name, ignoring case and surrounding whitespace or quotes.
     *
     * @throws IllegalArgumentException if the text names no strategy
     */
    public static AuthenticationStrategy parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No authentication strategy given");
        }
        String name = text.trim();
        // One pair of quotes is removed, then the whitespace inside it: ' "classic" ' gives
        // CLASSIC.
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1).trim();
        }
        // Locale.ROOT keeps the result independent of the default locale's case rules.
        return valueOf(name.toUpperCase(Locale.ROOT));
    }
}
