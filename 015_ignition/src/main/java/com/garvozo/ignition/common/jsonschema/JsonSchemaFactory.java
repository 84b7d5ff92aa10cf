package com.garvozo.ignition.common.jsonschema;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the schemas loaded for "urn:ignition-schema:" references, so each is read only once.
 */
public final class JsonSchemaFactory {

    /**
     * A concurrent map, so lookups and additions may come from several threads. Nothing ever
     * removes an entry.
     */
    private static final Map<String, JsonSchema> CACHE = new ConcurrentHashMap<>();

    private JsonSchemaFactory() {
    }

    /**
     * @return the schema loaded for the urn, or null if none is cached.
     */
    public static JsonSchema getFromCache(String urn) {
        return CACHE.get(urn);
    }

    public static void addToCache(String urn, JsonSchema schema) {
        // A later schema for the same urn replaces the earlier one.
        CACHE.put(urn, schema);
    }
}
