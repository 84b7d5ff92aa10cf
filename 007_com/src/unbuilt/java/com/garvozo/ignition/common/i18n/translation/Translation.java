/*
 * Holds one translated term: its source term, target locale and translated text, read back through
 * getters with no setters. BasicTranslationPackage's iterator creates these values and
 * applyPackage reads them.
 */
package com.garvozo.ignition.common.i18n.translation;

import java.util.Locale;

/**
 * A simple value class that represents 1 translated term.
 */
public class Translation {
    private String sourceTerm;
    private String translation;
    private Locale locale;

    /**
     * The locale is the second argument; null values are stored as given.
     */
    public Translation(String sourceTerm, Locale targetLocale, String translation) {
        this.sourceTerm = sourceTerm;
        this.translation = translation;
        this.locale = targetLocale;
    }

    public String getSourceTerm() {
        return sourceTerm;
    }

    public String getTranslation() {
        return translation;
    }

    public Locale getLocale() {
        return locale;
    }
}
