package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * Causes for a module fault; text comes from the resource bundle under the enum constant name.
 */
public enum ModuleFaultCause implements Localized
{
    IgnitionVersionTooOld,          // Module requires a newer version of Ignition
    IgnitionMajorVersionDifference, // Module is too new/too old - won't work on this version of Ignition.
    FrameworkVersionMismatch,       // Module uses different Ignition JAR files - won't work until it's recompiled
    MissingDependency,              // Modules required to use this module are missing or are faulted
    /**
     * Kept without a comment; the constant name is the only description shown.
     */
    EdgeTrialModule,
    Other;

    @Override
    public String toString()
    {
        // Uses the default locale of the platform.
        return toString(Locale.getDefault());
    }

    @Override
    public String toString(Locale locale)
    {
        // The key is built from the constant name, so renaming a constant needs a matching bundle
        // entry.
        return BundleUtil.i18n(locale, "enums.modulefaultcause." + name());
    }
}
