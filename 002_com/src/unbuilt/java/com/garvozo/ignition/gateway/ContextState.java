package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * Represents the state that a context currently exists in.
 */
public enum ContextState implements Localized {
    STOPPED, STARTING, RUNNING, STOPPING, FAULTED;

    @Override
    public String toString(Locale locale) {
        // The bundle key is "words." plus the lower-cased constant name, e.g. "words.faulted"; the
        // lenient lookup tolerates a missing key.
        return BundleUtil.get().getStringLenient(locale, "words." + name().toLowerCase());
    }
}
