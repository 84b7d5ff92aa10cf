package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * A marker on a browsed node, such as "has alarms" or "overridden", identified by a string id. Two
 * attributes with the same id are equal, whatever extra data a subclass carries.
 */
public class NodeAttribute implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public NodeAttribute(String id) {
        // The id is never null, so equals and hashCode use it without checks.
        this.id = Objects.requireNonNull(id);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Matching is by id alone, so a subclass instance equals a plain attribute with the same
        // id, and a set keeps only one of them.
        return this == obj || (obj instanceof NodeAttribute other && id.equals(other.id));
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * Writes an attribute as its id and reads it back as a plain attribute.
     */
    public static class GsonAdapter implements JsonSerializer<NodeAttribute>, JsonDeserializer<NodeAttribute> {

        @Override
        public JsonElement serialize(NodeAttribute attribute, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(attribute.getId());
        }

        @Override
        public NodeAttribute deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
            // Only the id comes back. Subclass data such as a color is not written and is lost,
            // though the result still equals the original.
            return new NodeAttribute(json.getAsString());
        }
    }
}
