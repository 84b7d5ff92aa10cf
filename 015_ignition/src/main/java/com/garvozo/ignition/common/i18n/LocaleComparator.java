package com.garvozo.ignition.common.i18n;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders locales by their display name in the default locale, ignoring case, as they are listed to
 * the user; locales with the same display name are ordered by their tag.
 */
public class LocaleComparator implements Comparator<Locale>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Locale a, Locale b) {
        // Display names follow the default locale at call time, so the order changes with it. The
        // tag breaks ties between equal names.
        int c = String.CASE_INSENSITIVE_ORDER.compare(a.getDisplayName(), b.getDisplayName());
        return c != 0 ? c : a.toLanguageTag().compareTo(b.toLanguageTag());
    }
}
