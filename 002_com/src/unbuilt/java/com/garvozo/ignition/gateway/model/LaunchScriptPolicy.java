/*
 * Two launch script policies, each displayed through the key LaunchScriptPolicy.<name>.Display,
 * e.g. LaunchScriptPolicy.Direct.Display, for the given locale.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum LaunchScriptPolicy implements Localized {
    Direct,
    JavaScript;

    public String toString(Locale locale) {
        String p = "LaunchScriptPolicy." + name();
        return BundleUtil.get().getStringLenient(locale, p + ".Display");
    }
}
