/*
 * Stores source terms and their per-locale translations, normalizing each term through a
 * KeyHashRule so that spellings the rule treats as equal share one TermKey in the index.
 * Translations live in one TranslationBundle per locale, keyed by that TermKey, so every lookup
 * first hashes the term, finds its TermKey and then reads the bundles. get walks a locale fallback
 * list and returns the key itself when nothing is found, while getStrict checks one locale.
 * applyPackage merges another package or a TranslationPackageDiff into this one, and a nested Gson
 * adapter writes and rebuilds the four fields.
 */
package com.garvozo.ignition.common.i18n.translation;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.rpc.proto.json.GsonAdapter;

import java.lang.reflect.Type;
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
 * A simple MutableTranslationPackage implementation. The package content represents a
 * collection of source terms that can be translated into any locale. Terms are indexed by
 * the key produced from them by the package's KeyHashRule, and translations are kept in one
 * bundle per locale.
 */
public class BasicTranslationPackage implements MutableTranslationPackage {

    /**
     * Locale whose translations are the source terms themselves; isDefined treats it as covered by
     * the index alone, and getAvailableLocales always reports it.
     */
    protected Locale baseLocale;

    /**
     * Maps the rule's normalized key to the TermKey of the first spelling indexed for it; with
     * caseInsensitive and ignoreWS set, "Hello World" and "hello  world" both hash to "helloworld"
     * and share one entry.
     */
    protected Map<String, TermKey> index;

    /**
     * Must stay the rule that built the index keys; after setKeyHashRule, existing keys remain
     * hashed the old way, so lookups can miss them.
     */
    protected KeyHashRule hashRule;

    /**
     * Final, so the deserializer fills it through getOrCreateBundle instead of replacing it.
     */
    protected final Map<Locale, TranslationBundle> bundles;


    /**
     * Copies the given package. Its base locale and rule are taken over before applyPackage, so
     * its keys are hashed with its own rule.
     */
    public BasicTranslationPackage(TranslationPackage copy) {
        index = new HashMap<>();
        baseLocale = copy.getBaseLocale();
        hashRule = copy.getKeyHashRule();
        bundles = new HashMap<>();

        applyPackage(copy);
    }


    public BasicTranslationPackage() {
        index = new HashMap<>();
        baseLocale = Locale.ENGLISH;
        hashRule = KeyHashRule.createDefault();
        bundles = new HashMap<>();
    }


    /**
     * A null rule falls back to the default rule, which enables none of the normalizations.
     */
    public BasicTranslationPackage(Locale baseLocale, KeyHashRule hashRule) {
        index = new HashMap<>();
        bundles = new HashMap<>();
        this.baseLocale = baseLocale;

        if (hashRule != null) {
            this.hashRule = hashRule;
        } else {
            this.hashRule = KeyHashRule.createDefault();
        }
    }


    protected String hashKey(String term) {
        return hashRule.getKey(term);
    }

    protected TermKey getTermKey(String term) {
        return index.get(hashKey(term));
    }

    protected TermKey getOrCreateTermKey(String term) {
        // The TermKey keeps the first spelling seen for a hash; its computedHash is the hashCode
        // of the normalized key, via the TermKey(String, String) constructor.
        return index.computeIfAbsent(hashKey(term), hash -> new TermKey(term, hash));
    }

    /**
     * Get the index of keys. Used by JSON binary, should not be used during runtime.
     */
    public Map<String, TermKey> getIndex() {
        return index;
    }

    /**
     * Set an index of keys. Used internally.
     */
    public void setIndex(Map<String, TermKey> index) {
        this.index = index;
    }

    @Override
    public KeyHashRule getKeyHashRule() {
        return hashRule;
    }

    public void setKeyHashRule(KeyHashRule rule) {
        hashRule = rule;
    }

    @Override
    public Locale getBaseLocale() {
        return baseLocale;
    }

    public void setBaseLocale(Locale baseLocale) {
        this.baseLocale = baseLocale;
    }

    @Override
    public Collection<String> getAvailableKeys() {
        // Returns the stored source spellings, not the normalized index keys, so passing them to
        // updateIndex recreates the same entries.
        List<String> ret = new ArrayList<>(index.size());
        for (TermKey k : index.values()) {
            ret.add(k.getSourceTerm());
        }
        return ret;
    }

    @Override
    public Collection<Locale> getAvailableLocales() {
        // The base locale is added even without a bundle, because its terms count as available
        // through the index.
        Set<Locale> ret = new HashSet<>(bundles.keySet());
        ret.add(baseLocale);
        return ret;
    }


    @Override
    public void ensureLocaleExists(Locale locale) {
        if (!bundles.containsKey(locale)) {
            bundles.put(locale, new TranslationBundle(locale));
        }
    }


    @Override
    public boolean isDefined(String key) {
        return (index != null && index.containsKey(hashKey(key)));
    }


    @Override
    public boolean isDefined(String key, Locale l) {
        TermKey tk = getTermKey(key);

        // For the base locale the source term is its own translation, so an indexed term is
        // enough.
        if (baseLocale.equals(l)) {
            return tk != null;
        }

        // contains only tests for a non-null value, so a TRAN_PLACEHOLDER entry still counts as
        // defined here, unlike in getOrNull.
        TranslationBundle bundle = tk == null ? null : getBundle(l);
        return (tk != null && bundle != null && bundle.contains(tk));
    }


    @Override
    public String get(Locale locale, String key) {
        // localeLookupList widens from the most to the least specific form, e.g. fr_CA gives fr_CA
        // then fr; the base locale is not added, so a term with no matching bundle entry comes
        // back unchanged.
        String ret = getOrNull(LocaleUtils.localeLookupList(locale), key);
        return ret == null ? key : ret;
    }


    @Override
    public String getStrict(Locale locale, String key) {
        // Only the exact locale is tried, with no fallback and no default to the key.
        return getOrNull(Arrays.asList(locale), key);
    }


    protected String getOrNull(List<Locale> locales, String key) {
        TermKey tk = getTermKey(key);
        if (tk == null) {
            return null;
        }

        String ret = null;
        int i = 0;
        // Stops at the first locale whose bundle has a real value; a missing bundle, a missing
        // entry and a placeholder all yield null and move on to the next locale.
        while (ret == null && i < locales.size()) {
            Locale locale = locales.get(i);
            TranslationBundle bundle = getBundle(locale);

            ret = bundle == null ? null : bundle.get(tk);
            ret = ret == null || TranslationBundle.TRAN_PLACEHOLDER.equals(ret) ? null : ret;
            i++;
        }

        return ret;
    }


    /**
     * Get a translation bundle for a locale. If a bundle for specified locale doesn't exist, null is returned.
     * Null returned if no translations have been added for the locale.
     */
    public TranslationBundle getBundle(Locale l) {
        if (l == null) {
            l = getBaseLocale();  // default to base locale
        }

        return bundles.get(l);
    }

    public TranslationBundle getOrCreateBundle(Locale l) {
        TranslationBundle ret = getBundle(l);
        if (ret == null) {
            ret = new TranslationBundle(l);
            bundles.put(l, ret);
        }

        return ret;
    }


    /**
     * Ensure that each of the given keys has an entry in the index.
     *
     * @param keys list of keys to ensure have an index entry. Existing entries for other keys are kept.
     */
    public void updateIndex(Collection<String> keys) {
        for (String s : keys) {
            getOrCreateTermKey(s);
        }
    }


    @Override
    public TranslationPackageDiff createDiff() {
        // The empty diff takes this package's base locale, which applyPackage requires to match,
        // and its rule so terms hash the same way.
        return new TranslationPackageDiff(baseLocale, hashRule);
    }


    /**
     * Apply changes from specified package into this package. Base locales must match.
     *
     * @param tp package to apply
     */
    public void applyPackage(TranslationPackage tp) {
        boolean changes = false;  // did we actually do anything or was the diff empty?
        // Only base locales are compared; the other package's rule is not, and its source terms
        // are hashed again with this package's rule.
        if (!baseLocale.equals(tp.getBaseLocale())) {
            throw new IllegalArgumentException("Cannot apply translation package diff - packages have different base locales.");
        }

        // Removals run before the additions below, so a translation the diff removed and then
        // added again ends up present.
        if (tp instanceof TranslationPackageDiff diff) {
            for (TranslationPackageDiff.RemovedTranslation entry : diff.getRemovedTranslations()) {
                removeTranslation(entry.translation(), entry.locale());
            }

            // remove explicitly deleted keys and locales
            for (String s : diff.getRemovedKeys()) {
                changes = removeKey(s) || changes;
            }
            for (Locale l : diff.getRemovedLocales()) {
                changes = bundles.containsKey(l) || changes;  // requires explicit remove set
                removeLocale(l);
            }
        }

        // Locales are ensured even when the other package has no translations for them, so empty
        // locales carry over.
        for (Locale l : tp.getAvailableLocales()) {
            ensureLocaleExists(l);
        }

        // Keys go in before translations because the loop below stores only translations whose
        // term is already indexed.
        updateIndex(tp.getAvailableKeys());

        Iterator<Translation> tranItr = tp.getAllTranslations();
        while (tranItr != null && tranItr.hasNext()) {
            Translation t = tranItr.next();
            TermKey k = getTermKey(t.sourceTerm());
            // A translation whose source term did not reach the index is dropped rather than
            // indexed here.
            if (k != null) {
                getOrCreateBundle(t.locale()).add(k, t.translation());
            }
        }
    }


    @Override
    public TranslationMap getTranslationsFor(String key) {
        TermKey k = getTermKey(key);
        if (k == null) {
            return null;
        }

        TranslationMap ret = new TranslationMap(key);
        // Every bundle is scanned and placeholder values are included; the base locale appears
        // only if it has its own bundle, and an unknown term gives null rather than an empty map.
        for (TranslationBundle b : bundles.values()) {
            if (b.contains(k)) {
                ret.put(b.getLocale(), b.get(k));
            }
        }

        return ret;
    }


    @Override
    public Iterator<Translation> getAllTranslations() {
        // Built lazily from the live bundle maps, so changing bundles while iterating may raise
        // ConcurrentModificationException; each entry is reported under its TermKey's stored
        // source spelling.
        return bundles.entrySet().stream()
                .flatMap(bundleEntry ->
                        bundleEntry.getValue().entries().stream()
                                .map(translation ->
                                        new Translation(translation.getKey().getSourceTerm(), bundleEntry.getKey(), translation.getValue())))
                .iterator();
    }


    @Override
    public void addTranslation(String term, Locale targetLocale, String translation) {
        // Indexes the term on first use, so adding a translation is enough to define a new term.
        TermKey k = getOrCreateTermKey(term);
        getOrCreateBundle(targetLocale).add(k, translation);
    }

    @Override
    public void removeTranslation(String term, Locale locale) {
        // Uses the create variants, so removing from an unknown term or locale still leaves an
        // index entry and an empty bundle behind.
        TermKey key = getOrCreateTermKey(term);
        getOrCreateBundle(locale).remove(key);
    }


    @Override
    public void addTerm(String key) {
        // does hash, create, then reg with index
        getOrCreateTermKey(key);
    }


    @Override
    public void addTranslations(String key, TranslationMap translations) {
        for (Map.Entry<Locale, String> e : translations.entrySet()) {
            addTranslation(key, e.getKey(), e.getValue());
        }
    }


    @Override
    public boolean removeKey(String key) {
        // Removal is by normalized key, so any spelling the rule maps to the same key removes the
        // term and its entries in every bundle.
        TermKey k = index.remove(hashKey(key));
        if (k != null) {
            for (TranslationBundle b : bundles.values()) {
                b.remove(k);
            }
            return true;
        }
        return false;
    }


    @Override
    public void removeLocale(Locale locale) {
        // Only the bundle goes; index entries stay, and the base locale still appears in
        // getAvailableLocales.
        bundles.remove(locale);
    }

    public static class JsonAdapter implements GsonAdapter<BasicTranslationPackage> {

        /**
         * Plain record of the four fields, serialized as Delegate.class rather than back through
         * this adapter.
         */
        private record Delegate(
                Locale baseLocale,
                KeyHashRule keyHashRule,
                Map<Locale, TranslationBundle> bundles,
                Map<String, TermKey> index
        ) {
        }

        @Override
        public JsonElement serialize(
                BasicTranslationPackage self,
                Type type,
                JsonSerializationContext context
        ) {
            return context.serialize(
                    new Delegate(
                            self.baseLocale,
                            self.hashRule,
                            self.bundles,
                            self.index
                    ),
                    Delegate.class
            );
        }

        @Override
        public BasicTranslationPackage deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext context
        ) throws JsonParseException {
            Delegate delegate = context.deserialize(jsonElement, Delegate.class);
            // The constructor substitutes the default rule when the JSON carries none.
            BasicTranslationPackage translationPackage = new BasicTranslationPackage(
                    delegate.baseLocale,
                    delegate.keyHashRule()
            );

            // The deserialized index map is used as is, while bundles are merged into fresh ones
            // so the final bundles map keeps its own instances.
            translationPackage.setIndex(delegate.index());
            delegate.bundles().forEach(
                    (locale, bundle) -> translationPackage.getOrCreateBundle(locale).merge(bundle)
            );

            return translationPackage;
        }
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BasicTranslationPackage other) {

            if (obj == this) {
                return true;
            }

            // The rule is compared too, so packages with equal content but different normalization
            // are unequal.
            return baseLocale.equals(other.baseLocale) && index.equals(other.index) &&
                    bundles.equals(other.bundles) && hashRule.equals(other.hashRule);
        }
        return false;
    }


}
