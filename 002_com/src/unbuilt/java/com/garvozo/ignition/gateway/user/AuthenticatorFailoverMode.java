/*
 * Two failover modes, each shown to users through a localized display string.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum AuthenticatorFailoverMode implements Localized {
    HARD, SOFT;

    @Override
    public String toString(Locale locale) {
        BundleUtil u = BundleUtil.get();
        // For SOFT the key is AuthenticatorFailoverMode.SOFT.Display.
        return u.getStringLenient(locale, "AuthenticatorFailoverMode." + name() + ".Display");
    }

}
