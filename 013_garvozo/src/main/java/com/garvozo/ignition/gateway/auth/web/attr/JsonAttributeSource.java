/*
 * Serves attributes from an in-memory JSON tree: a path lookup picks out a subtree, and Gson turns
 * that subtree into the requested type. Pretty-printed JSON is built on the first toString call
 * and reused after that.
 */
package com.garvozo.ignition.gateway.auth.web.attr;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Objects;
import java.util.Optional;

public class JsonAttributeSource extends AbstractAttributeSource {

    private static final Gson PRETTY_PRINT_GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Gson gson;
    private final JsonElement jsonElement;
    /**
     * Lazily filled by toString; jsonElement is final and never replaced, so the cached text keeps
     * matching it.
     */
    private String toString;

    public JsonAttributeSource(String signedAttributesDocument, Gson gson,
                               JsonElement jsonElement) {
        super(signedAttributesDocument);
        this.gson = Objects.requireNonNull(gson, "gson cannot be null");
        this.jsonElement = Objects.requireNonNull(jsonElement, "jsonElement cannot be null");
    }

    @Override
    public <T> Optional<T> get(String attributePath,
                               Class<T> clazz) throws AttributeSourceException {
        try {
            // An empty read result gives an empty Optional, and any exception from the read or
            // from Gson conversion is rethrown as AttributeSourceException naming the type and
            // path.
            return Optional.of(jsonElement)
                           .flatMap(je -> JsonUtilities.read(je, attributePath))
                           .map(je -> gson.fromJson(je, clazz));
        } catch (Exception e) {
            throw new AttributeSourceException(
                String.format("Unable to get attribute value of type '%s' from path '%s'",
                    clazz, attributePath
                ), e);
        }
    }

    @Override
    public JsonElement toJsonTree() {
        // Returns a copy, so callers can change the tree without altering this source.
        return jsonElement.deepCopy();
    }

    @Override
    public String toString() {
        if (this.toString == null) {
            this.toString = PRETTY_PRINT_GSON.toJson(jsonElement);
        }
        return this.toString;
    }
}
