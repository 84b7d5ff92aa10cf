/*
 * Lists and parses Java locales: listings are sorted by display language, then display country,
 * ignoring case, and parsing returns an Optional instead of throwing.
 */
package com.garvozo.ignition.common.i18n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public final class LocaleUtils {

    private LocaleUtils() {}

    public static final Comparator<Locale> LOCALE_COMPARATOR = Comparator
        .<Locale, String>comparing(Locale::getDisplayLanguage, String.CASE_INSENSITIVE_ORDER)
        .thenComparing(Locale::getDisplayCountry, String.CASE_INSENSITIVE_ORDER);

    public static List<Locale> getAvailableLocales(boolean andRegionalVariants) {
        List<Locale> ret = new ArrayList<>();

        for (Locale l : Locale.getAvailableLocales()) {
            // && binds tighter than ||, so with the flag false only plain-language locales pass:
            // "fr" stays and "fr_CA" is dropped.
            if (andRegionalVariants || StringUtils.isBlank(l.getCountry()) && StringUtils.isBlank(l.getVariant())) {
                ret.add(l);
            }
        }

        ret.sort(LOCALE_COMPARATOR);
        return ret;
    }

    public static Optional<Locale> parseLocale(@Nullable String locale) {
        // Null input returns empty without any parsing.
        if (locale == null) {
            return Optional.empty();
        }

        Locale sessionLocale;
        try {
            // Tries the commons-lang underscore form first; if that rejects the text, it falls
            // back to a language tag, and it returns empty when both fail.
            sessionLocale = org.apache.commons.lang3.LocaleUtils.toLocale(locale);
        }
        catch (IllegalArgumentException iae) {
            try {
                sessionLocale = new Locale.Builder().setLanguageTag(locale).build();
            }
            catch (IllformedLocaleException le) {
                return Optional.empty();
            }
        }

        return Optional.of(sessionLocale);
    }
}
