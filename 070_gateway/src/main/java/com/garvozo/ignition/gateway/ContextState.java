/*
 * Lists the gateway context's lifecycle states; each state gives a localized display name from the
 * shared resource bundle.
 */
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum ContextState implements Localized {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING,
    FAULTED;

    @Override
    public String toString(Locale locale) {
        // The key is "words." plus the lowercased constant name, so FAULTED looks up
        // "words.faulted".
        return BundleUtil.get().getStringLenient(locale, "words." + name().toLowerCase());
    }
}
