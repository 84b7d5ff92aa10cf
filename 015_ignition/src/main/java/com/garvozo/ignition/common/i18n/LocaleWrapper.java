/*
 * Pairs a locale code string with the matching Locale. Equality uses only the code string, while
 * ordering and display use the locale's name in its own language, or the raw code when no Locale
 * was found.
 */
package com.garvozo.ignition.common.i18n;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A wrapper class to consolidate the locale lang code with the actual locale.
 */
public class LocaleWrapper implements
    Serializable,
    Comparable<LocaleWrapper>
{
    String langCode;
    Locale locale;

    public LocaleWrapper(Locale locale) {
        this.locale = locale;
        this.langCode = locale.toString();
    }

    public LocaleWrapper(@Nullable String langCode) {
        // A null or blank code falls back to the JVM default locale and its code.
        if (StringUtils.isBlank(langCode)) {
            this.locale = Locale.getDefault();
            this.langCode = this.locale.toString();
        }
        else {
            this.langCode = langCode;

            // Scans all available locales for an exact toString match, such as "de_DE"; with no
            // match, locale stays null.
            for (Locale l : Locale.getAvailableLocales()) {
                if (l.toString().equals(langCode)) {
                    this.locale = l;
                }
            }
        }
    }

    public String getLangCode() {
        return langCode;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LocaleWrapper) {
            LocaleWrapper other = (LocaleWrapper) obj;
            return other.langCode.equals(langCode);
        }
        return false;
    }

    @Override
    public String toString() {
        return (locale == null) ? langCode : locale.getDisplayName(locale);
    }

    @Override
    public int compareTo(LocaleWrapper o) {
        return toString().compareTo(o.toString());
    }
}
