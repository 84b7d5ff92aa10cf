/*
 * Reasons a module can fault, localized under enums.modulefaultcause.<name>.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum ModuleFaultCause implements Localized {
    IgnitionVersionTooOld,
    FrameworkVersionMismatch,
    MissingDependency,
    Other;


    /**
     * Plain toString uses the default locale, so concatenation yields localized text, not the
     * constant name.
     */
    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    public String toString(Locale locale) {
        return BundleUtil.__(locale, "enums.modulefaultcause." + name());
    }

}
