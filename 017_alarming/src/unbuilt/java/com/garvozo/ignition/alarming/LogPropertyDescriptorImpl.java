/*
 * Describes one log property key for the logging registry, with an optional localized description
 * that can be set only once. description falls back to an empty string until a description is
 * added.
 */
package com.garvozo.ignition.alarming;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.logging.LogPropertyDescriptor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LogPropertyDescriptorImpl implements LogPropertyDescriptor {
    private String key;
    private LocalizedString keyDescription;

    public LogPropertyDescriptorImpl(String key) {
        this.key = key;
    }

    @Nonnull
    @Override
    public String key() {
        return key;
    }

    @Nonnull
    @Override
    public String description() {
        // Returns an empty string, never null, while no description is set.
        return keyDescription != null ? keyDescription.toString() : "";
    }

    @Nullable
    @Override
    public LocalizedString getKeyDescription() {
        return keyDescription;
    }

    @Override
    public void addDescriptionIfMissing(LocalizedString keyDescription) {
        // Only the first call that finds the description unset takes effect; later calls are
        // ignored.
        if (this.keyDescription == null) {
            this.keyDescription = keyDescription;
        }
    }
}
