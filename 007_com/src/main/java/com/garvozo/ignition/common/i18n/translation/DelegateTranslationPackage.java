package com.garvozo.ignition.common.i18n.translation;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 *
 * A mutable translation package that is implemented as a wrapper to allow
 * its objects to be swapped out completely.
 *
 * This class maintains internal state, and is NOT thread safe.
 *
 */
public class DelegateTranslationPackage implements MutableTranslationPackage {
    /**
     * Starts with an empty package, so calls never reach null before a delegate is set.
     */
    private MutableTranslationPackage internal = new BasicTranslationPackage();

    /**
     * Passing null installs a fresh empty package. No data is carried over from the previous
     * delegate.
     */
    public void setDelegatePackage(MutableTranslationPackage value) {
        this.internal = (value == null ? new BasicTranslationPackage() : value);
    }

    /**
     * Adds a new term to the index, but does not assign translations to the term. This is
     * useful if there are terms in your code you know need to be translated but have no values yet.
     */
    @Override
    public void addTerm(String key) {
        // Every call forwards to the delegate set at call time, so results change after
        // setDelegatePackage.
        this.internal.addTerm(key);
    }

    @Override
    public void addTranslation(String key, Locale locale, String value) {
        this.internal.addTranslation(key, locale, value);
    }

    /**
     * Removes a particular translation for a given term.
     */
    @Override
    public void removeTranslation(String key, Locale locale) {
        this.internal.removeTranslation(key, locale);
    }

    @Override
    public void addTranslations(String key, TranslationMap translations) {
        this.internal.addTranslations(key, translations);
    }

    /**
     * Deletes an entire key out of the translation package.
     *
     * @param key The source term to delete.
     * @return If the key was removed, otherwise false.
     */
    @Override
    public boolean removeKey(String key) {
        return this.internal.removeKey(key);
    }

    /**
     *
     * Adds a new locale to the translation package. Call this method if you want a locale to
     * exist in a package even if no translations have been added.
     */
    @Override
    public void ensureLocaleExists(Locale locale) {
        this.internal.ensureLocaleExists(locale);
    }

    @Override
    public void removeLocale(Locale locale) {
        this.internal.removeLocale(locale);
    }


    @Override
    public KeyHashRule getKeyHashRule() {
        return this.internal.getKeyHashRule();
    }

    public Locale getBaseLocale() {
        return this.internal.getBaseLocale();
    }

    public Collection<Locale> getAvailableLocales() {
        return this.internal.getAvailableLocales();
    }

    public boolean isDefined(String key) {
        return this.internal.isDefined(key);
    }

    public boolean isDefined(String key, Locale l) {
        return this.internal.isDefined(key, l);
    }

    public String get(Locale locale, String key) {
        return this.internal.get(locale, key);
    }

    @Override
    public String getStrict(Locale locale, String key) {
        return this.internal.getStrict(locale, key);
    }

    public TranslationMap getTranslationsFor(String key) {
        return this.internal.getTranslationsFor(key);
    }

    public Collection<String> getAvailableKeys() {
        return this.internal.getAvailableKeys();
    }

    /**
     * The diff takes the current delegate's base locale and rule. It must match the base locale of
     * any package it is later applied to.
     */
    public TranslationPackageDiff createDiff() {
        return this.internal.createDiff();
    }

    public Iterator<Translation> getAllTranslations() {
        return this.internal.getAllTranslations();
    }
}
