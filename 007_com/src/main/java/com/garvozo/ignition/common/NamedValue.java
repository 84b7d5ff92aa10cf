/*
 * Holds a value together with a name key, and resolves that key through BundleUtil for a given
 * locale. The no-argument getLocalizedName and toString both use the JVM default locale, so their
 * text depends on the machine it runs on.
 */
package com.garvozo.ignition.common;

import java.io.Serializable;
import java.util.Locale;

public class NamedValue<T> implements Serializable {

    String nameKey;
    T value;

    public NamedValue(String nameKey, T value) {
        this.nameKey = nameKey;
        this.value = value;
    }

    public static <T> NamedValue<T> of(String key, T value) {
        return new NamedValue<>(key, value);
    }

    public String getNameKey() {
        return nameKey;
    }

    public T getValue() {
        return value;
    }

    public String getLocalizedName() {
        return getLocalizedName(Locale.getDefault());
    }

    public String getLocalizedName(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, getNameKey());
    }

    @Override
    public String toString() {
        return getLocalizedName() + ": " + value;
    }

}
