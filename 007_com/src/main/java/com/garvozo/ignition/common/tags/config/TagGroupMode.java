/*
 * Lists the three modes a tag group can run in. Each display name is resolved leniently from the
 * bundle under enums.TagGroupMode plus the constant name.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * Mode in which a tag group will run
 */
public enum TagGroupMode implements Localized {
    Direct,

    Driven,

    Leased;

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "enums.TagGroupMode." + name());
    }
}
