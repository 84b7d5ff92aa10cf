package com.garvozo.ignition.gateway.auth.user;

/**
 * Necessary details regarding Ignition user attributes.
 */
public enum UserAttribute {
    /**
     * The boolean states whether values of this attribute may be compared with case sensitivity:
     * user ids yes, user names no.
     */
    id(true),
    username(false);

    /**
     * {@code true} if the case-sensitivity of the attribute value type (tends to be string) can be assumed.
     */
    private final boolean caseSensitive;

    UserAttribute(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    @SuppressWarnings("unused")
    public boolean isCaseSensitive() { return caseSensitive; }
}
