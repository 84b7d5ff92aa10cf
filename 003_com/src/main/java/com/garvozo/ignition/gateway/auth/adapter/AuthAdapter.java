package com.garvozo.ignition.gateway.auth.adapter;

import javax.annotation.Nonnull;

/**
 * Each adapter type reports a non-null registered type identifier.
 */
public interface AuthAdapter {
    /**
     * Returns the registered identifier for this {@link AuthAdapter} type.
     *
     * @return the type of {@link AuthAdapter}
     */
    @Nonnull
    String getType();
}
