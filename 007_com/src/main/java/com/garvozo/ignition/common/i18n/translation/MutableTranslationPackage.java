package com.garvozo.ignition.common.i18n.translation;

import java.util.Locale;

/**
 *
 * Extends the TranslationPackage interface with methods that allow the editing of properties.
 */
public interface MutableTranslationPackage extends TranslationPackage {

    /**
     * Adds a new term to the index, but does not assign translations to the term. This is
     * useful if there are terms in your code you know need to be translated but have no values yet.
     */
    void addTerm(String key);

    /**
     *
     * Adds a translated term.
     *
     * @param key The original term
     * @param locale The new language/locale
     * @param translation The translated term
     */
    void addTranslation(String key, Locale locale, String translation);

    /**
     * Removes a particular translation for a given term.
     */
    void removeTranslation(String key, Locale locale);

    /**
     * Adds each locale/translation pair in the map under the given key. The implementations here
     * do not consult the map's own key, so it need not match.
     */
    void addTranslations(String key, TranslationMap translations);


    /**
     * Deletes an entire key out of the translation package.
     *
     * @param key The source term to delete.
     * @return If the key was removed, otherwise false.
     */
    boolean removeKey(String key);
    /**
     *
     * Adds a new locale to the translation package. Call this method if you want a locale to
     * exist in a package even if no translations have been added.
     */
    void ensureLocaleExists(Locale locale);

    /**
     * Removes a locale and any associated translations.
     */
    void removeLocale(Locale locale);
}
