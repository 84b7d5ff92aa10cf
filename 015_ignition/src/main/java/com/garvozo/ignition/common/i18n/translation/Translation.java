/*
 * Immutable record of one source term, its target locale and the translated text, with getters
 * mirroring the accessors.
 */
package com.garvozo.ignition.common.i18n.translation;

import java.util.Locale;

/**
 * Represents one translation.
 */
public record Translation(String sourceTerm, Locale locale, String translation) {

    public String getSourceTerm() {
        return sourceTerm;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getTranslation() {
        return translation;
    }

}
