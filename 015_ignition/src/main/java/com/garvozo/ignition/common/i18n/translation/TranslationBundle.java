/*
 * Holds one locale's translations as a map from TermKey to text, where TRAN_PLACEHOLDER stands for
 * a term known to have no translation. get and contains see the placeholder as a value, while
 * getOrNull treats it as missing. A nested Gson adapter writes the map as a list of key/value
 * records beside the locale and reads it back through add.
 */
package com.garvozo.ignition.common.i18n.translation;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.rpc.proto.json.GsonAdapter;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A set of translations for a specific locale.
 */
public final class TranslationBundle {

    public static final String TRAN_PLACEHOLDER = "__notranslation__";   // marks a term that has no translation

    private final Locale locale;

    /**
     * Keys compare by record equality, so a lookup needs a TermKey with both the same source
     * spelling and the same computed hash; the overridden hashCode uses only the hash.
     */
    private final Map<TermKey, String> values;

    public TranslationBundle(Locale locale) {
        this.locale = locale;
        values = new HashMap<>();
    }

    public TranslationBundle(TranslationBundle copy) {
        this.locale = copy.getLocale();
        // A new map, so edits to the copy leave the source bundle unchanged; the TermKey records
        // themselves are shared.
        this.values = new HashMap<>(copy.values);
    }

    public Locale getLocale() {
        return locale;
    }

    public Map<TermKey, String> getValues() {
        return values;
    }

    /**
     * Package-private live view that merge and BasicTranslationPackage use to walk entries without
     * copying.
     */
    Set<Map.Entry<TermKey, String>> entries() {
        return values.entrySet();
    }

    public String get(TermKey key) {
        return values.get(key);
    }

    public String getOrNull(TermKey key) {
        String ret = get(key);
        // Missing entries and placeholder entries both read as null here.
        return ret == null || TRAN_PLACEHOLDER.equals(ret) ? null : ret;
    }

    public boolean contains(TermKey key) {
        // True for a placeholder too; only a missing or null value gives false.
        return get(key) != null;
    }

    public void add(TermKey key, String value) {
        // Overwrites any earlier value for the same key.
        values.put(key, value);
    }

    public boolean remove(TermKey key) {
        // True only when a non-null value was mapped to the key.
        return values.remove(key) != null;
    }

    /**
     * Merges all terms and corresponding translations from the given {@code bundle} into this bundle.
     *
     * @param bundle the bundle to merge in to this bundle.
     */
    public void merge(TranslationBundle bundle) {
        // Incoming entries win over existing ones with the same key, keys only in this bundle are
        // kept, and the other bundle's locale is ignored.
        for (Map.Entry<TermKey, String> e : bundle.entries()) {
            values.put(e.getKey(), e.getValue());
        }
    }


    public int size() {
        return values.size();
    }


    @Override
    public String toString() {
        return String.format("%s@%s", locale, values);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals compares, keeping the two consistent.
        return Objects.hash(locale, values);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof TranslationBundle that) {
            return Objects.equals(locale, that.locale) && Objects.equals(values, that.values);
        }
        return false;
    }

    public static class JsonAdapter implements GsonAdapter<TranslationBundle> {

        private record Delegate(
                Locale locale,
                List<BundleEntry> values
        ) {
        }

        private record BundleEntry(
                TermKey key,
                String value
        ) {
        }

        @Override
        public JsonElement serialize(
                TranslationBundle src,
                Type type,
                JsonSerializationContext context
        ) {
            // Flattens the map into a list of BundleEntry records so each TermKey is written as an
            // object next to its value.
            return context.serialize(
                    new Delegate(
                            src.getLocale(),
                            src.getValues().entrySet().stream()
                                    .map(e -> new BundleEntry(e.getKey(), e.getValue()))
                                    .toList()
                    ),
                    Delegate.class
            );
        }

        @Override
        public TranslationBundle deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext context
        ) throws JsonParseException {
            Delegate delegate = context.deserialize(jsonElement, Delegate.class);
            // Entries go through add, so a key repeated in the list keeps its last value.
            TranslationBundle bundle = new TranslationBundle(delegate.locale);
            for (BundleEntry entry : delegate.values) {
                // skip null entries in the list of bundle entries
                if (entry != null) {
                    bundle.add(entry.key(), entry.value());
                }
            }
            return bundle;
        }
    }
}
