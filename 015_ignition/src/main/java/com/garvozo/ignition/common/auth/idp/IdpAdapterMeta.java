package com.garvozo.ignition.common.auth.idp;

import com.garvozo.ignition.common.gson.JsonObject;

import java.io.Serializable;
import java.util.Objects;

/**
 * Name, description and type of a configured identity provider adapter, as listed to clients and
 * to the web interface.
 */
public final class IdpAdapterMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String type;

    private IdpAdapterMeta(String name, String description, String type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public static IdpAdapterMeta of(String name, String description, String type) {
        return new IdpAdapterMeta(name, description, type);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the id of the adapter's web authentication strategy type
     */
    public String getType() {
        return type;
    }

    /**
     * @return a JSON object with "name", "description" and "type" members; null values are left out.
     */
    public JsonObject toJsonTree() {
        // A new object on each call, so changes to it do not affect this meta or later calls.
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("description", description);
        json.addProperty("type", type);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // All three fields count and any may be null, while toString shows only the name.
        return this == o || (o instanceof IdpAdapterMeta that
            && Objects.equals(name, that.name)
            && Objects.equals(description, that.description)
            && Objects.equals(type, that.type));
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, type);
    }

    @Override
    public String toString() {
        // Only the name, as shown in lists; metas that differ otherwise print alike.
        return name;
    }
}
