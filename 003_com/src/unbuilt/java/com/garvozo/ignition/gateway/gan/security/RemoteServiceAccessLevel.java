/*
 * Remote-service access levels, ordered so that the ordinal test in canQuery passes only for
 * QueryOnly and QueryAndStorage; reordering them changes that check.
 */
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum RemoteServiceAccessLevel implements Localized {
    Inherited,
    NoAccess,
    QueryOnly,
    QueryAndStorage;

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "remoteService.accessLevel." + name());
    }

}
