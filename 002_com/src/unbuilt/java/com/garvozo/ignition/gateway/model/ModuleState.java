package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * States a module passes through: NEW, then LOADED after setup, then RUNNING after startup.
 * FAULTED means startup cannot happen, and STOPPED follows shutdown.
 */
public enum ModuleState implements Localized {
    /**
     * The module was recently added to the module manager, but has not yet had its setup()
     * method called.
     */
    NEW,

    /**
     * Setup has been called on the module, and a classloader has been created - however,
     * the module's classes have not yet been resolved.
     */
    LOADED,

    /**
     * The module's startup() hook has been executed, and it is the "main" state for a healthy module.
     */
    RUNNING,

    /**
     * The module has encountered an issue and is unable to startup.
     */
    FAULTED,

    /**
     * The module was started up, but is now going through a shutdown sequence, so it's not running.
     */
    STOPPED;


    /**
     * The key uses the lowercased constant name, so RUNNING looks up "enums.modulestate.running".
     * toLowerCase() uses the JVM default locale, not the locale argument.
     */
    public String toString(Locale locale) {
        String formattedName = name().toLowerCase();

        return BundleUtil.get().getStringLenient(locale, "enums.modulestate." + formattedName);
    }
}
