/*
 * Describes one log property by key and description, with a list of values that defaults to a new
 * empty list on each call.
 */
package com.garvozo.ignition.gateway.logging;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public interface LogPropertyDescriptor {
    @Nonnull
    String key();

    @Nonnull
    String description();

    @Nonnull
    default List<String> values() {
        return new ArrayList<>();
    }
}
