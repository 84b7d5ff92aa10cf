package com.garvozo.ignition.common.i18n.translation;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * A translation package that tracks new and removed data as well as the actual translations. To
 * apply a diff to another TranslationPackage call BasicTranslationPackage.applyPackage()
 *
 * <br/>This class maintains internal <b>mutable</b> state <b><i> and is NOT Thread Safe</i></b>.
 *
 *
 */
public class TranslationPackageDiff extends BasicTranslationPackage implements
        MutableTranslationPackage, Iterable<Translation> {

    // TODO: Make synchronized map?
    protected Set<String> removedKeys = new HashSet<String>();
    protected Set<Locale> removedLocales = new HashSet<Locale>();
    /**
     * Entries are (locale, source term) pairs. applyPackage replays them through removeTranslation
     * on the target.
     */
    protected Set<Map.Entry<Locale, String>> removedTranslations = new HashSet<Map.Entry<Locale, String>>();

    public TranslationPackageDiff() {
        super();
    }

    public TranslationPackageDiff(Locale baseLocale, KeyHashRule hashRule) {
        super(baseLocale, hashRule);
    }

    public Set<String> getRemovedKeys() {
        return Collections.unmodifiableSet(removedKeys);
    }

    public Set<Locale> getRemovedLocales() {
        return Collections.unmodifiableSet(removedLocales);
    }

    /**
     * Adds a new term to the index, but does not assign translations to the term. This is
     * useful if there are terms in your code you know need to be translated but have no values yet.
     */
    public void addTerm(String key) {
        // Unlike registerIndexKey, this replaces any TermKey already stored for the hash and
        // leaves recorded removals untouched.
        String hashKey = hashKey(key);
        index.put(hashKey ,new TermKey(key,hashKey));
    }

    public boolean isModified(String key) {
        return isDefined(key) || removedKeys.contains(hashKey(key));
    }

    public boolean isModified(String key, Locale locale) {
        // True only when the exact locale has a usable translation. A recorded removal does not
        // count.
        return getOrNull(Arrays.asList(locale),key) != null;
    }

    public boolean isRemoved(String key) {
        return removedKeys.contains(key);
    }

    public boolean isRemoved(Locale locale) {
        return removedLocales.contains(locale);
    }

    /**
     * Discards all translations recorded for a particular locale.
     */
    // TODO: This should also work on the source term if locale == null
    public void clearChanges(Locale locale) {
        // Drops the locale's bundle only. Recorded removals for the locale are kept.
        this.bundles.remove(locale);
    }

    /**
     * Returns the indexed key for a term, creating it if needed. Blank terms return null.
     */
    protected TermKey registerIndexKey(String key) {
        // Blank terms (null, empty or whitespace only) are never indexed, so translations for them
        // are dropped without notice.
        if (StringUtils.isBlank(key))
            return null;
        String hashKey = hashKey(key);
        // Re-adding a term cancels a removal recorded for any term with the same hash.
        for (Iterator<String> it = removedKeys.iterator(); it.hasNext();) {
            if (hashKey.equals(hashKey(it.next())))
                it.remove();
        }
        TermKey ret = null;
        if (!index.containsKey(hashKey)) {
            ret = new TermKey(key, hashKey);
            index.put(hashKey, ret);
        } else {
            ret = index.get(hashKey);
        }
        return ret;
    }

    // ================ Methods from MutableTranslationPackage that we need to override ===========================
    public void addTranslation(String key, Locale locale, String value) {
        TermKey k = registerIndexKey(key);
        if (k == null)
            return;
        getOrCreateBundle(locale).add(k, value);
    }

    public void addTranslations(String key, TranslationMap translations) {
        // The term is indexed even when the map is null or empty, so the diff still carries the
        // bare term.
        registerIndexKey(key);
        if (translations != null)
            for (Map.Entry<Locale, String> e : translations.entrySet())
                addTranslation(key, e.getKey(),e.getValue());
    }

    public void removeTranslation(String key, Locale locale) {
        // The base call indexes the term, so applying the diff also adds the term to the target
        // before the removal is replayed.
        super.removeTranslation(key, locale);
        // record the removal so it can be applied to another package
        this.removedTranslations.add(new AbstractMap.SimpleEntry<Locale, String>(locale, key));
    }

    // When adding/removing keys we need to maintain the list of the added/removed objects
    public boolean removeKey(String key) {
        String hashKey = hashKey(key);
        TermKey k = index.remove(hashKey);
        if (k != null) {
            for (TranslationBundle b : this.bundles.values()) {
                b.remove(k);
            }
        }
        // Recorded even when the key was not in this diff, so applying the diff removes it from
        // the target package.
        removedKeys.add(key);
        return k != null;
    }
    
    @Override
    public void ensureLocaleExists(Locale locale) {
    	// Re-adding a locale cancels a recorded removal of it.
    	removedLocales.remove(locale);
    	super.ensureLocaleExists(locale);
    }

    // Removing a locale should leave an operation that will remove all translations added to the locale although
    // we cannot 'undo' any translations from base.
    public void removeLocale(Locale locale) {
        // Records the removal and discards this diff's own translations for the locale. The
        // target's translations are removed when the diff is applied.
        removedLocales.add(locale);
        clearChanges(locale);
    }

    public boolean hasChanges() {
        // Any indexed term counts as a change, even one with no translations.
        return !removedKeys.isEmpty() || !index.isEmpty() || !bundles.isEmpty() || !removedLocales.isEmpty()
        		|| !removedTranslations.isEmpty();
    }
    
    // Same as getAllTranslations
    public Iterator<Translation> iterator() {
        return getAllTranslations();
    }

	public Set<Map.Entry<Locale, String>> getRemovedTranslations() {
		// Returns a copy, so callers cannot alter the recorded removals.
		return new HashSet<Map.Entry<Locale, String>>(removedTranslations);
	}
}
