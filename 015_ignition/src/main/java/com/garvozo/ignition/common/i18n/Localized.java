package com.garvozo.ignition.common.i18n;

import java.util.Locale;

/**
 * Implemented by values that can describe themselves in a given language, such as enum constants shown in editors
 * and LocalizedString.
 */
public interface Localized {

    /**
     * @return the text of this value in the given locale
     */
    String toString(Locale locale);
}
