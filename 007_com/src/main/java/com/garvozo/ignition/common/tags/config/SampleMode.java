/*
 * Lists the three ways a tag can be sampled, and looks up each constant's display text for a
 * locale in the resource bundle.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum SampleMode implements Localized {

    OnChange, Periodic, TagGroup;

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get().getString(locale, "tags.enums.SampleMode." + name());
    }
}
