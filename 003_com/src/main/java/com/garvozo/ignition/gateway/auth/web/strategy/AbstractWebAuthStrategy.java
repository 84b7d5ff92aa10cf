/*
 * Base strategy that stores the type string given at construction and returns it from getType;
 * subclasses supply every other strategy operation.
 */
package com.garvozo.ignition.gateway.auth.web.strategy;

import javax.annotation.Nonnull;

public abstract class AbstractWebAuthStrategy implements WebAuthStrategy {
    public static final String REQUEST_OBJECT_KEY = "auth-request";

    protected final String type;

    protected AbstractWebAuthStrategy(@Nonnull String type) {
        this.type = type;
    }

    @Nonnull
    @Override
    public String getType() {
        return type;
    }
}
