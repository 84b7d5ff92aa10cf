package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * The setting of what level of access is allowed to history profiles.
 */
public enum HistoryProfileAccessLevel implements Localized {
    /**
     * Declaration order matters: TagHistorySecurityConfig.canQuery compares ordinals, so QueryOnly
     * and QueryAndStorage must stay after NoAccess and Inherited.
     */
    Inherited,
    NoAccess,
    QueryOnly,
    QueryAndStorage;

    @Override
    public String toString(Locale locale) {
        // Display text comes from the bundle key "taghistory.accessLevel." plus the constant name.
        return BundleUtil.get().getStringLenient(locale, "taghistory.accessLevel." + name(), new Object[0]);
    }
}
