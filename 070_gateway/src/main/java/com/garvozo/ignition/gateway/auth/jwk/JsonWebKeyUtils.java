package com.garvozo.ignition.gateway.auth.jwk;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;

/**
 * Utility functions for working with {@link JsonWebKey} and {@link JsonWebKeySet} objects.
 */
public final class JsonWebKeyUtils {

    private JsonWebKeyUtils() {
        throw new UnsupportedOperationException("cannot instantiate util class");
    }

    /**
     * Deep-copies a {@link JsonWebKey} object.
     *
     * @param jsonWebKey the {@link JsonWebKey} to deep-copy
     * @return a deep-copied {@code jsonWebKey}
     */
    public static JsonWebKey deepCopy(JsonWebKey jsonWebKey) {
        // Null is passed through so callers can copy optional keys without their own check.
        if (jsonWebKey == null) {
            return null;
        }

        // Copies by serializing to JSON and parsing it again, so the result shares no mutable
        // state with the source; only what toJson emits survives the copy.
        String json = jsonWebKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE);
        try {
            return JsonWebKey.Factory.newJwk(json);
        } catch (JoseException e) {
            // Reparsing output that jose4j just produced is not expected to fail, so a failure is
            // raised as an unchecked state error.
            throw new IllegalStateException("Unable to deep-copy JSON Web Key", e);
        }
    }

    /**
     * Deep copies a {@link JsonWebKeySet} object.
     *
     * @param jsonWebKeySet the {@link JsonWebKeySet} to copy
     * @return a deep-copied {@code jsonWebKeySet}
     */
    public static JsonWebKeySet deepCopy(JsonWebKeySet jsonWebKeySet) {
        // Same null passthrough and JSON round trip as the single-key copy, applied to the whole
        // set.
        if (jsonWebKeySet == null) {
            return null;
        }

        String json = jsonWebKeySet.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE);
        try {
            return new JsonWebKeySet(json);
        } catch (JoseException e) {
            throw new IllegalStateException("Unable to deep-copy JSON Web Key Set", e);
        }
    }
}
