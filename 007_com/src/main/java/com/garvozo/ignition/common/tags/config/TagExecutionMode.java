/*
 * Lists the execution modes of a tag group and supplies localized names. Each name is looked up
 * leniently under enums.TagExecutionMode plus the constant name.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * The mode in which a tag group executes
 */
public enum TagExecutionMode implements Localized {
    EventDriven, FixedRate, TagGroupRate;

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "enums.TagExecutionMode." + name());
    }
}
