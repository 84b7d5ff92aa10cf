/*
 * Names the two OPC data modes, polled or subscribed, and localizes each through a bundle key
 * built from the constant's name.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum  OpcDataMode implements Localized {
    Polled,
    Subscribed;

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "enums.OPCSubscriptionMode." + name());
    }
}
