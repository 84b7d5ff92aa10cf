/*
 * Records changes to a translation package: added terms and translations sit in the inherited
 * index and bundles, while removed keys, locales and single translations go into three extra sets.
 * Applying it with applyPackage replays the removals first and then the additions. Adding a term
 * or locale again cancels its recorded removal, through registerIndexKey and ensureLocaleExists.
 * Its Gson adapter writes the inherited fields and the three sets into one JSON object and
 * rebuilds the diff from both.
 */
package com.garvozo.ignition.common.i18n.translation;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.rpc.proto.json.GsonAdapter;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Subclass of BasicTranslationPackage that keeps track of explicit removals. Implements fast 'diff' creation
 * based on user changes and then can be applied to replicate those changes on other systems.
 */
public class TranslationPackageDiff extends BasicTranslationPackage implements Iterable<Translation> {

    /**
     * Holds keys exactly as passed to removeKey, not normalized, so isRemoved needs the same
     * spelling, while registerIndexKey compares by hash.
     */
    protected Set<String> removedKeys;
    protected Set<Locale> removedLocales;

    /**
     * Each entry pairs a locale with the source term whose translation was removed.
     */
    protected Set<RemovedTranslation> removedTranslations;

    public TranslationPackageDiff() {
        removedKeys = new HashSet<>();
        removedLocales = new HashSet<>();
        removedTranslations = new HashSet<>();
    }


    public TranslationPackageDiff(Locale baseLocale, KeyHashRule hashRule) {
        super(baseLocale, hashRule);
        removedKeys = new HashSet<>();
        removedLocales = new HashSet<>();
        removedTranslations = new HashSet<>();
    }


    public Set<String> getRemovedKeys() {
        // Read-only live views, whereas getRemovedTranslations returns a copy.
        return Collections.unmodifiableSet(removedKeys);
    }

    public Set<Locale> getRemovedLocales() {
        return Collections.unmodifiableSet(removedLocales);
    }

    /**
     * Add a new "term" to the translation set. If the term has been tracked as removed, then
     * it is un-tracked as removed, that is, becomes a trackable add again.
     *
     * @return null if the term is blank, the TermKey for the term otherwise.
     */
    protected TermKey registerIndexKey(String key) {
        if (StringUtils.isBlank(key)) {
            return null;
        }

        String hashKey = hashKey(key);
        // removedKeys holds keys as given, so cancel any removal whose hash matches.
        removedKeys.removeIf(removed -> hashKey.equals(hashKey(removed)));
        TermKey ret;
        // An existing entry is reused so translations already stored under its TermKey still
        // match.
        if (!index.containsKey(hashKey)) {
            ret = new TermKey(key, hashKey);
            index.put(hashKey, ret);
        } else {
            ret = index.get(hashKey);
        }
        return ret;
    }


    @Override
    public void addTerm(String key) {
        // Unlike registerIndexKey, this always replaces the index entry, accepts blank keys and
        // leaves removedKeys untouched.
        String hashKey = hashKey(key);
        index.put(hashKey, new TermKey(key, hashKey));
    }

    public boolean isModified(String key) {
        // Checks removedKeys for the normalized form of the key, while removeKey stores the key as
        // given.
        return isDefined(key) || removedKeys.contains(hashKey(key));
    }

    public boolean isModified(String key, Locale locale) {
        // Looks in that one locale only; a placeholder value counts as unmodified.
        return getOrNull(Collections.singletonList(locale), key) != null;
    }

    public boolean isRemoved(String key) {
        return removedKeys.contains(key);
    }

    public boolean isRemoved(Locale locale) {
        return removedLocales.contains(locale);
    }


    /**
     * Reset diff for specific locale.
     */
    public void clearChanges(Locale locale) {
        // Drops only the locale's bundle; removedLocales and the index are left as they are.
        bundles.remove(locale);
    }

    /**
     * Add a specific translation for given locale.
     */
    @Override
    public void addTranslation(String key, Locale locale, String value) {
        // Registering also cancels an earlier removal of any key with the same hash.
        TermKey k = registerIndexKey(key);
        if (k == null) { // key is blank
            return;
        }

        getOrCreateBundle(locale).add(k, value);
    }

    /**
     * Add the entire set of translations for a key to the translation map.
     */
    @Override
    public void addTranslations(String key, TranslationMap translations) {
        // Registered before the loop so the term is tracked even when the map is null or empty.
        registerIndexKey(key);
        if (translations != null) {
            for (Map.Entry<Locale, String> e : translations.entrySet()) {
                addTranslation(key, e.getKey(), e.getValue());
            }
        }
    }


    @Override
    public void removeTranslation(String term, Locale locale) {
        // The base method indexes the term and creates the bundle if absent, so the term also
        // travels as a key when the diff is applied.
        super.removeTranslation(term, locale);
        removedTranslations.add(new RemovedTranslation(locale, term));
    }

    @Override
    public boolean removeKey(String key) {
        String hashKey = hashKey(key);
        TermKey k = index.remove(hashKey);
        if (k != null) {
            for (TranslationBundle b : bundles.values()) {
                b.remove(k);
            }
        }
        removedKeys.add(key); // track the removal even if the key was not indexed
        return k != null;
    }

    @Override
    public void ensureLocaleExists(Locale locale) {
        // Cancels a recorded removal, so re-adding a locale after removeLocale leaves only the
        // addition.
        removedLocales.remove(locale);
        super.ensureLocaleExists(locale);
    }

    @Override
    public void removeLocale(Locale locale) {
        // The removal is recorded even when the diff held no bundle for the locale.
        removedLocales.add(locale);
        clearChanges(locale);
    }


    public boolean hasChanges() {
        // Any registered term or locale bundle counts, even one with no translations.
        return !removedKeys.isEmpty()
                || !index.isEmpty()
                || !bundles.isEmpty()
                || !removedLocales.isEmpty()
                || !removedTranslations.isEmpty();
    }


    @Override
    public @NonNull Iterator<Translation> iterator() {
        return getAllTranslations();
    }

    public Set<RemovedTranslation> getRemovedTranslations() {
        return new HashSet<>(removedTranslations);
    }

    /**
     * The translation component holds the source term, as removeTranslation stores it and
     * applyPackage reads it.
     */
    public record RemovedTranslation(Locale locale, String translation) {}

    public static class JsonAdapter implements GsonAdapter<TranslationPackageDiff> {

        private record Delegate(
                Set<String> removedKeys,
                Set<Locale> removedLocales,
                Set<RemovedTranslation> removedTranslations
        ) {
        }

        @Override
        public JsonElement serialize(
                TranslationPackageDiff src,
                Type type,
                JsonSerializationContext context
        ) {
            // Inherited fields and the three sets are serialized separately and then combined into
            // one object by JsonUtilities.merge.
            JsonObject base = context.serialize(src, BasicTranslationPackage.class).getAsJsonObject();
            JsonObject serialize = context.serialize(
                    new Delegate(src.removedKeys, src.removedLocales, src.removedTranslations), Delegate.class
            ).getAsJsonObject();

            return JsonUtilities.merge(base, serialize);
        }

        @Override
        public TranslationPackageDiff deserialize(
                JsonElement json,
                Type type,
                JsonDeserializationContext context
        ) throws JsonParseException {
            // The same JSON is read twice, once for the inherited fields and once for the removal
            // sets.
            BasicTranslationPackage base = context.deserialize(json, BasicTranslationPackage.class);
            Delegate delegate = context.deserialize(json, Delegate.class);
            TranslationPackageDiff diff = new TranslationPackageDiff(base.baseLocale, base.hashRule);
            // The sets are assigned only after applyPackage, since its ensureLocaleExists calls
            // would otherwise strip locales from removedLocales.
            diff.applyPackage(base);
            diff.removedKeys = delegate.removedKeys;
            diff.removedLocales = delegate.removedLocales;
            diff.removedTranslations = delegate.removedTranslations;
            return diff;
        }

    }

}
