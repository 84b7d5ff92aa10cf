/*
 * Wraps a LocalizedString as a system name: the no-argument form uses a raw empty string, the
 * String form builds it from a key, and toString delegates to the localized string.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Locale;

import org.jspecify.annotations.NonNull;

public record SystemIdentifier(@NonNull LocalizedString name) {

    public SystemIdentifier() {
        this(LocalizedString.createRaw(""));
    }

    public SystemIdentifier(@NonNull String key) {
        this(new LocalizedString(key));
    }

    @Override
    public String toString() {
        return name.toString();
    }

    public String toString(Locale locale) {
        return name.toString(locale);
    }
}
