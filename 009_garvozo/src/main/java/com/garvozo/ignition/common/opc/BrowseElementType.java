package com.garvozo.ignition.common.opc;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * The type of a browse element.
 */
public enum BrowseElementType implements Localized {
    /**
     * Constant names are used as resource bundle key suffixes, so renaming one changes its lookup.
     */
    SERVER,
    DEVICE,
    VIEW,
    FOLDER,
    OBJECT,
    DATAVARIABLE,
    PROPERTY,
    METHOD;

    /**
     * Test whether the element type is subscribable.
     *
     * @return True if subscribable, false otherwise.
     */
    public boolean isSubscribable() {
        return this == DATAVARIABLE || this == PROPERTY;
    }


    @Override
    public String toString(Locale locale) {
        // Looks up "enums.BrowseElementType." plus the constant name for the given locale.
        return BundleUtil.get().getStringLenient(locale, "enums.BrowseElementType." + name());
    }
}
