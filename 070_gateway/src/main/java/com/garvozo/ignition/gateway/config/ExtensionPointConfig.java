/*
 * Pairs a profile with optional settings for one extension point; the type comes from the profile,
 * and null settings are exposed as an empty Optional.
 */
package com.garvozo.ignition.gateway.config;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class ExtensionPointConfig<P extends ExtensionPointProfileConfig, S> {
    private final P profile;
    private final @Nullable S settings;

    public ExtensionPointConfig(P profile, @Nullable S settings) {
        this.profile = profile;
        this.settings = settings;
    }

    public String type() {
        return profile.type();
    }

    public P profile() {
        return profile;
    }

    public Optional<S> settings() {
        return Optional.ofNullable(settings);
    }
}
