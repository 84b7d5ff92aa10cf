package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * This is a general state for all modules, determined by the manager.
 */
public enum ModuleState implements Localized {

    /**
     * The module has been loaded, but has not yet been initialized. This will be <i>very brief</i>.
     */
    PENDING,

    /**
     * The module is active in the platform.
     */
    ACTIVE,

    /**
     * The module has been manually halted by the administrator.
     */
    INACTIVE,

    /**
     * The module encountered a problem and is not currently running.
     */
    FAULTED;

    @Override
    public String toString(Locale locale) {
        // The key uses the lowercased constant name, for example "enums.modulestate.active".
        // Lenient lookup is used, so a missing key does not throw here.
        return BundleUtil.get().getStringLenient(locale, "enums.modulestate." + name().toLowerCase());
    }
}
