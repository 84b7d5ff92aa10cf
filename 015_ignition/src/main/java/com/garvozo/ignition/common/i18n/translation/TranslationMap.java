package com.garvozo.ignition.common.i18n.translation;

import java.util.HashMap;
import java.util.Locale;

/**
 * Represents an English term or phrase and set of alternative translations, one for each referenced locale.
 */
public class TranslationMap extends HashMap<Locale, String> {

    private final String key;

    /**
     * Copies the key and all entries.
     */
    public TranslationMap(TranslationMap other) {
        key = other.key;
        this.putAll(other);
    }


    public TranslationMap(String key) {
        this.key = key;
    }


    public String getKey() {
        return key;
    }


    /**
     * Combine the contents of the given TranslationMap with this one. Combined entries will be returned in a new
     * TranslationMap; if the given map is null, this map is returned.
     */
    public TranslationMap merge(TranslationMap other) {
        // Returns this map itself, not a copy, when other is null.
        if (other == null) {
            return this;
        }

        TranslationMap ret = new TranslationMap(this);
        // On a shared locale, the entry from other wins; the key stays this map's.
        ret.putAll(other);
        return ret;
    }
}
