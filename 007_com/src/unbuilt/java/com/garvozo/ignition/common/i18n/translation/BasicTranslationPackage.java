package com.garvozo.ignition.common.i18n.translation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;

/**
 *
 * A basic implementation of a Translation Package.
 *
 * This class uses a private indexing scheme to store term key data in order to reduce footprint.
 * All keys are reused by reference.
 * <p>
 * This class maintains internal state, and is NOT thread safe.
 *
 */
public class BasicTranslationPackage implements MutableTranslationPackage {
    // Map of hash => Key
    Map<String, TermKey> index = new HashMap<String, TermKey>();
    /**
     * Terms are indexed by the string this rule produces. Changing the rule later does not re-key
     * existing entries, and new lookups hash with the new rule.
     */
    KeyHashRule hashRule = KeyHashRule.creatDefault();

    /**
     * The base locale is always reported as available, even without a bundle. A null locale passed
     * to getBundle resolves to it.
     */
    Locale baseLocale = Locale.ENGLISH;

    /**
     * Holds one bundle per locale. The base locale has a bundle only if translations or
     * ensureLocaleExists were added for it.
     */
    Map<Locale, TranslationBundle> bundles = new HashMap<Locale, TranslationBundle>();

    /**
     *
     * Copy constructor. Applies the data of the given package to this one and takes over its key rule.
     *
     * @param copy the package to copy
     */
    public BasicTranslationPackage(TranslationPackage copy) {
        // The base locale and rule are taken over before applyPackage, so copied terms are indexed
        // with the copy's rule.
        this.baseLocale = copy.getBaseLocale();
        this.hashRule = copy.getKeyHashRule();
        applyPackage(copy);
    }

    public BasicTranslationPackage() {

    }

    /**
     * A null hashRule keeps the default rule. baseLocale is stored as given.
     */
    public BasicTranslationPackage(Locale baseLocale, KeyHashRule hashRule) {
        this.baseLocale = baseLocale;
        if (hashRule != null)
            this.hashRule = hashRule;
    }

    protected String hashKey(String term) {
       return hashRule.getKey(term);
    }

    protected TermKey getTermKey(String term) {
        return index.get(hashKey(term));
    }

    /**
     * Terms that hash alike share one TermKey, and the first term seen stays its source term.
     * Example: with a case-insensitive rule, "Save" then "SAVE" both map to "save", and
     * getAvailableKeys reports "Save".
     */
    protected TermKey getOrCreateTermKey(String term) {
        TermKey ret;
        String hash = hashKey(term);
        if (index.containsKey(hash)) {
            ret = index.get(hash);
        } else {
            ret = new TermKey(term, hash);
            index.put(hash, ret);
        }
        return ret;
    }

    public Map<String, TermKey> getIndex() {
        return index;
    }

    public void setIndex(Map<String, TermKey> index) {
        this.index = index;
    }

    public KeyHashRule getKeyHashRule() {
        return this.hashRule;
    }

    public void setKeyHashRule(KeyHashRule rule) {
        this.hashRule = rule;
    }

    public Locale getBaseLocale() {
        return baseLocale;
    }

    public void setBaseLocale(Locale baseLocale) {
        this.baseLocale = baseLocale;
    }

    /**
     * Returns one source term per indexed hash, in no fixed order.
     */
    public Collection<String> getAvailableKeys() {
        List<String> ret = new ArrayList<String>(index.size());
        for (TermKey k : index.values()) {
            ret.add(k.getSourceTerm());
        }
        return ret;
    }

    /**
     * Returns a new set, so changing it does not affect the package.
     */
    public Collection<Locale> getAvailableLocales() {
        Set<Locale> ret = new HashSet<Locale>(bundles.keySet());
        ret.add(baseLocale);
        return ret;
    }

    public void ensureLocaleExists(Locale locale) {
        if (!bundles.containsKey(locale)) {
            bundles.put(locale, new TranslationBundle(locale));
        }
    }

    public boolean isDefined(String key) {
        return (index != null && index.containsKey(hashKey(key)));
    }

    /**
     * For the base locale any indexed term counts as defined, since the term itself is its text.
     * Other locales need an entry in their bundle.
     */
    public boolean isDefined(String key, Locale l) {
        TermKey tk = getTermKey(key);
        if (baseLocale.equals(l)) {
            return tk != null;
        } else {
            TranslationBundle bundle = tk == null ? null : getBundle(l);
            return tk != null && bundle != null && bundle.contains(tk);
        }
    }

    /**
     * Tries the locale, then its fallbacks from LocaleUtils.localeLookupList (e.g. fr_CA, then
     * fr). If none yields a translation, the key itself is returned.
     */
    public String get(Locale locale, String key) {
        String ret = getOrNull(LocaleUtils.localeLookupList(locale), key);
        return (ret == null ? key : ret);
    }

    @Override
    public String getStrict(Locale locale, String key) {
        // Consults only the exact locale and returns null when it has no usable translation.
        return getOrNull(Arrays.asList(locale), key);
    }

    /**
     * Internal implementation of get that returns null vs. a default value.
     */
    protected String getOrNull(List<Locale> locales, String key) {
        // Locales are tried in list order, and the first value that is neither null nor the marker
        // wins.
        TermKey tk = getTermKey(key);
        if (tk == null)
            return null;
        String ret = null;
        int i = 0;
        while (ret == null && i < locales.size()) {
            Locale locale = locales.get(i);
            TranslationBundle bundle = getBundle(locale);
            ret = bundle == null ? null : bundle.get(tk);
            // "__notranslation__" marks a translation that should be treated as missing
            ret = (ret == null || "__notranslation__".equals(ret) ? null : ret);
            i++;
        }
        return ret;
    }

    /**
     * Gets an existing translation bundle - will return null if one does not exist.
     */
    public TranslationBundle getBundle(Locale l) {
        if (l == null)
            l = getBaseLocale();
        return bundles.get(l);
    }

    /**
     * Gets an existing translation bundle - will create one if needed - will never be null.
     */
    public TranslationBundle getOrCreateBundle(Locale l) {
        TranslationBundle ret = getBundle(l);
        if (ret == null) {
            ret = new TranslationBundle(l);
            bundles.put(l, ret);
        }
        return ret;
    }

    public void updateIndex(Collection<String> keys) {
        for (String s : keys) {
            getOrCreateTermKey(s);
        }
    }

    public TranslationPackageDiff createDiff() {
        return new TranslationPackageDiff(baseLocale, hashRule);
    }

    /**
     * Apply another translation package's data to this one. If the other package can be cast to TranslationPackageDiff
     * then removed/deleted data will also be applied.
     */
    public void applyPackage(TranslationPackage tp) {
        boolean changes = false;

        // Removals run before additions, so data carried in the diff is re-added after anything
        // the diff removes.
        if (!this.baseLocale.equals(tp.getBaseLocale()))
            throw new IllegalArgumentException("Cannot apply translation package diff - packages have different base locales.");

        if (tp instanceof TranslationPackageDiff) {
            for (Map.Entry<Locale, String> entry : ((TranslationPackageDiff)tp).getRemovedTranslations())
                this.removeTranslation(entry.getValue(), entry.getKey());
            for (String s : ((TranslationPackageDiff)tp).getRemovedKeys())
            	changes = this.removeKey(s) || changes;
            for (Locale l : ((TranslationPackageDiff)tp).getRemovedLocales()) {
                changes = this.bundles.containsKey(l) || changes;
                this.removeLocale(l);
            }
        }
        // Every source locale is created here, even one with no translations, including the
        // source's base locale.
        for (Locale l : tp.getAvailableLocales()) {
            this.ensureLocaleExists(l);
        }

        // Keys are indexed first so that each translation below finds its TermKey. A translation
        // whose term was not indexed is skipped.
        this.updateIndex(tp.getAvailableKeys());
        for (Iterator<Translation> tranItr = tp.getAllTranslations();
             tranItr != null && tranItr.hasNext(); ) {
            Translation t = tranItr.next();
            // Use this version of the term, so that we index using the same key
            TermKey k = getTermKey(t.getSourceTerm());
            if (k != null)
                this.getOrCreateBundle(t.getLocale()).add(k, t.getTranslation());
        }
    }

    /**
     * Returns null for an unknown term. The map holds only locales whose bundle has an entry, so
     * the base locale appears only if it has its own bundle.
     */
    public TranslationMap getTranslationsFor(String key) {
        TermKey k = this.getTermKey(key);
        if (k == null)
            return null;
        TranslationMap ret = new TranslationMap(key);
        for (TranslationBundle b : this.bundles.values()) {
            if (b.contains(k))
                ret.put(b.getLocale(), b.get(k));
        }
        return ret;
    }

    public Iterator<Translation> getAllTranslations() {
        return new TranslationIterator();
    }

    /**
     * Walks each bundle's entries in turn. next() uses the entry loaded by hasNext(), so every
     * next() call must follow a hasNext() call.
     */
    protected class TranslationIterator implements Iterator<Translation> {
        Iterator<TranslationBundle> bundleItr;
        Iterator<Map.Entry<TermKey, String>> tranItr;
        boolean hasNext = true;
        TranslationBundle curBundle;
        Map.Entry<TermKey, String> next = null;

        public TranslationIterator() {
            this.bundleItr = bundles.values().iterator();
        }

        protected boolean isDone() {
            return bundleItr == null;
        }

        protected void nextBundle() {
            if (bundleItr == null || !bundleItr.hasNext()) {
                bundleItr = null;
            } else {
                curBundle = bundleItr.next();
                tranItr = curBundle.entries().iterator();
            }
        }

        /** Load the next available item if needed. */
        protected void moveNext() {
        	// Keeps moving past empty bundles until an entry is found or bundleItr is exhausted
        	// and set to null.
        	while (next == null && !isDone()) {
	            if (tranItr == null || !tranItr.hasNext()) {
	                // move to the next bundle if needed.
	                nextBundle();
	            }
	            next = (tranItr == null || !tranItr.hasNext()) ? null : tranItr.next();
        	}
        }

        public boolean hasNext() {
            if (next == null) // if we have the next available item, no need to check again
                moveNext();
            return next != null;
        }

        public Translation next() {
            Translation ret = new Translation(next.getKey().getSourceTerm(), curBundle.getLocale(), next.getValue());
            next = null;
            return ret;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    // =========================== Mutable Interface ===============================================

    /**
     * Adds a new term to the index, but does not assign translations to the term. This is
     * useful if there are terms in your code you know need to be translated but have no values yet.
     */
    @Override
    public void addTerm(String key) {
        getOrCreateTermKey(key);
    }

    /**
     *
     * Adds a translated term.
     *
     * @param term The original term
     * @param targetLocale The new language/locale
     * @param translation The translated term
     */
    @Override
    public void addTranslation(String term, Locale targetLocale, String translation) {
        TermKey k = this.getOrCreateTermKey(term);
        this.getOrCreateBundle(targetLocale).add(k, translation);
    }

    /**
     * Removes the translation of a term for a locale. The term will still be indexed.
     */
    @Override
    public void removeTranslation(String term, Locale locale) {
        TermKey key = getOrCreateTermKey(term);
        getOrCreateBundle(locale).remove(key);
    }

    /**
     * Adds a number of term/translations for a particular key.
     */
    @Override
    public void addTranslations(String key, TranslationMap translations) {
        for (Map.Entry<Locale, String> e : translations.entrySet())
            this.addTranslation(key, e.getKey(), e.getValue());
    }

    /**
     * Deletes a term from the index, and removes all the translations from the bundles.
     * @return true if the key was removed.
     */
    @Override
    public boolean removeKey(String key) {
        // Drops the key from the index and from every bundle. Returns false when no indexed key
        // has the same hash.
        TermKey k = index.remove(hashKey(key));
        if (k != null) {
            for (TranslationBundle b : this.bundles.values()) {
                b.remove(k);
            }
            return true;
        }
        return false;
    }

    //TODO: How do we handle translations for base/default language.
    @Override
    public void removeLocale(Locale locale) {
        // Dropping the bundle removes every translation for the locale. The base locale still
        // appears in getAvailableLocales.
        this.bundles.remove(locale);
    }

    @Override
    public boolean equals(Object obj) {
        // Packages are equal when base locale, index, bundles and hash rule all match. For a diff,
        // the removal records are not compared.
        if (obj == null || !(obj instanceof BasicTranslationPackage))
            return false;
        if (obj == this)
            return true;
        BasicTranslationPackage other = (BasicTranslationPackage) obj;

        if (!this.baseLocale.equals(other.baseLocale))
            return false;

        if (!this.index.equals(other.index))
            return false;

        if (!this.bundles.equals(other.bundles))
            return false;

        if (!this.hashRule.equals(other.hashRule))
            return false;

        return true;
    }
}
