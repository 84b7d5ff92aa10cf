/*
 * Holds a log property key plus an optional localized description that can be set only once.
 * description() returns an empty string when no description is set.
 */
package com.garvozo.ignition.gateway.logging;

import com.garvozo.ignition.common.i18n.LocalizedString;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LogPropertyDescriptorImpl implements LogPropertyDescriptor {

    private String key;
    private LocalizedString keyDescription;

    public LogPropertyDescriptorImpl(@Nonnull String key) {
        this.key = key;
    }

    @Override
    @Nonnull
    public String key() {
        return key;
    }

    /**
     * @return This method will return an empty string in the event that the descriptor contains no key description
     */
    @Nonnull
    public String description() {
        return keyDescription != null ? keyDescription.toString() : "";
    }

    @Nullable
    public LocalizedString getKeyDescription() {
        return keyDescription;
    }

    public void addDescriptionIfMissing(LocalizedString keyDescription) {
        // The first non-null description wins and later calls are ignored. Passing null leaves the
        // slot open for a later call.
        if (this.keyDescription == null) {
            this.keyDescription = keyDescription;
        }
    }
}
