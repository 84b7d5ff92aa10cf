package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum AuthenticatorFailoverMode implements Localized {

    /**
     * In hard failover mode, we don't fall back if the primary authenticator throws, and the exception will be wrapped
     * and re-thrown before the next failover authenticator is tried.
     */
    HARD,

    /**
     * In soft failover mode, we catch the exception thrown from the primary authenticator and move on to the next
     * failover authenticator. If no more authenticators exist, the exception will be rethrown.
     */
    SOFT;

    @Override
    public String toString(Locale locale) {
        // Display text comes from the resource bundle key
        // "AuthenticatorFailoverMode.<NAME>.Display"; a missing key is tolerated by the lenient
        // lookup.
        return BundleUtil.get().getStringLenient(
            locale,
            "AuthenticatorFailoverMode." + name() + ".Display");
    }
}
