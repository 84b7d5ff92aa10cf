package com.garvozo.ignition.common.i18n.translation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A convenience class that stores a map of locale-> translated term, and a reference to a key
 */
public class TranslationMap extends HashMap<Locale, String> {
    private String key;

    public TranslationMap(TranslationMap other) {
        this.key = other.key;
        for (Map.Entry<Locale, String> e : other.entrySet())
            this.put(e.getKey(), e.getValue());
    }

    public TranslationMap(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns a new map and leaves both inputs unchanged. For a shared locale the value from other
     * wins, and the key stays this map's. A null other returns this map itself, not a copy.
     */
    public TranslationMap merge(TranslationMap other) {
        if (other == null)
            return this;
        TranslationMap ret = new TranslationMap(this);
        for (Map.Entry<Locale, String> e : other.entrySet())
            ret.put(e.getKey(), e.getValue());
        return ret;

    }
}
