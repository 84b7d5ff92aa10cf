package com.garvozo.ignition.common.i18n.translation;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 *
 * Interface to simple translation lookups given an English phrase and a locale.
 */
public interface TranslationPackage {

    Locale getBaseLocale();

    KeyHashRule getKeyHashRule();

    Collection<Locale> getAvailableLocales();

    /**
     * Is this key defined in the base package? If it's defined in the package
     * we can be assured that when it comes time to display the string, it will
     * be found and localized.
     */
    boolean isDefined(String key);

    /**
     * Unlike the single-argument form, asks whether a translation exists for the given locale.
     */
    boolean isDefined(String key, Locale locale);

    /**
     * Convert native language string into the display language. The original string is returned if no translation exists.
     *
     * @param locale - target locale.
     * @param key    - the key string in english to translate into the locale specified...
     * @return translated key.
     */
    String get(Locale locale, String key);

    /**
     * Convert native language string into the display language, returns
     * null if no specific translation exists for target locale
     */
    String getStrict(Locale locale, String key);

    /**
     * Directly return the complete set of translations for a specified term.
     */
    TranslationMap getTranslationsFor(String key);

    /**
     * Source terms as registered, not their normalized keys.
     */
    Collection<String> getAvailableKeys();


    /**
     * Ask a translation package to create a new (empty) diff instance compatible with it.
     *
     * @return a new translation diff instance.
     */
    TranslationPackageDiff createDiff();

    /**
     * Returns iterator for enumerating all existing translations.
     */
    Iterator<Translation> getAllTranslations();


}
