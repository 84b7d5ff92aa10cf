/*
 * Holds a log property key and an optional localized description that can be set only once;
 * description() returns an empty string until a description has been added.
 */
package com.garvozo.ignition.alarming;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.logging.LogPropertyDescriptor;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class LogPropertyDescriptorImpl implements LogPropertyDescriptor {
    private String key;
    private LocalizedString keyDescription;

    public LogPropertyDescriptorImpl(String key) {
        this.key = key;
    }

    @Override
    public @NonNull String key() {
        return key;
    }

    @Override
    public @NonNull String description() {
        return keyDescription != null ? keyDescription.toString() : "";
    }

    public @Nullable LocalizedString getKeyDescription() {
        return keyDescription;
    }

    /**
     * Only the first non-null description is kept and later calls are ignored; passing null leaves
     * the field unset, so a later call can still fill it.
     */
    public void addDescriptionIfMissing(LocalizedString keyDescription) {
        if (this.keyDescription == null) {
            this.keyDescription = keyDescription;
        }
    }
}
