package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * How to handle running scripts that may have been produced by the designer at launch time.
 */
public enum LaunchScriptPolicy implements Localized {
    Direct,
    JavaScript;

    @Override
    public String toString(Locale locale) {
        // Uses lenient lookup of the key "LaunchScriptPolicy.<name>.Display". Renaming a constant
        // changes the key it looks up.
        return BundleUtil.get().getStringLenient(locale, "LaunchScriptPolicy." + name() + ".Display");
    }
}
