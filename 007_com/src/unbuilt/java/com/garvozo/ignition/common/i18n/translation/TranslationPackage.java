package com.garvozo.ignition.common.i18n.translation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 *
 * Represents all available language definitions for a set of source terms.
 */
public interface TranslationPackage extends Serializable {

    /**
     * Gets the base language of the package.
     */
    public Locale getBaseLocale();

    /**
     * The rule that normalizes source terms into index keys. Terms with the same normalized form
     * are one key.
     */
    public KeyHashRule getKeyHashRule();

    public Collection<Locale> getAvailableLocales();

    /**
     * Checks if a particular term/key has valid data in the package.
     */
    public boolean isDefined(String key);

    /**
     * Checks if a particular term/key has valid data in the package for a particular locale.
     */
    public boolean isDefined(String key, Locale l);

    /**
     * Returns a translation of key for a particular locale, or if no translation is defined, simply
     * return the original key.
     */
    public String get(Locale locale, String key);

    /**
     * Gets a translation of a key for a particular locale, or returns null. Unlike get(), this doesn't
     * handle defaults.
     */
    public String getStrict(Locale locale, String key);

    /**
     * Returns a collection of all available translations for a given key.
     */
    public TranslationMap getTranslationsFor(String key);

    /**
     * Returns a collection of all the keys known to this package.
     */
    public Collection<String> getAvailableKeys();

    /**
     * Creates a {@link TranslationPackageDiff} for recording changes to this package.
     */
    public TranslationPackageDiff createDiff();

    /**
     * In BasicTranslationPackage this yields one Translation per stored bundle entry. Its remove()
     * throws UnsupportedOperationException.
     */
    public Iterator<Translation> getAllTranslations();
}
