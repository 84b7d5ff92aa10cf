// Stand-in for the engine's user interface languages.
package com.teamdev.jxbrowser.engine;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * A language of the engine's user interface (pages' "Accept-Language", dialogs), by its locale.
 */
public final class Language {

    public static final Language ENGLISH_US = new Language(Locale.US);

    private final Locale locale;

    private Language(Locale locale) {
        this.locale = locale;
    }

    /**
     * @return the language of the locale, empty if the locale names none
     */
    public static Optional<Language> of(Locale locale) {
        if (locale == null || locale.getLanguage().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Language(locale));
    }

    public Locale locale() {
        return locale;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Language that && locale.equals(that.locale);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locale);
    }

    @Override
    public String toString() {
        return locale.toLanguageTag();
    }
}
