package com.garvozo.ignition.gateway.secrets.cli.arg;

import java.util.Objects;

/**
 * Base for an argument parsed into a {@code T} within the context {@code C}.
 */
public abstract class AbstractArgument<T, C extends ArgumentContext> {

    private final C context;

    protected AbstractArgument(C context) {
        // A null context fails here with NullPointerException, so getContext always returns a
        // non-null value.
        this.context = Objects.requireNonNull(context, "context cannot be null");
    }

    public C getContext() {
        return context;
    }
}
