/*
 * Lists the reasons a module can fault, and renders each as localized text looked up under
 * "enums.modulefaultcause." plus the constant's name; plain toString uses the default locale.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum ModuleFaultCause implements Localized {
    IgnitionVersionTooOld,
    IgnitionMajorVersionDifference,
    FrameworkVersionMismatch,
    MissingDependency,
    Other;

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    @Override
    public String toString(Locale locale) {
        return BundleUtil.i18n(locale, "enums.modulefaultcause." + name());
    }
}
