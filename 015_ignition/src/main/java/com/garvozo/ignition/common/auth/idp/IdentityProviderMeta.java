/*
 * Holds a provider's name, description and type id as an immutable value that can only be built
 * through of. Equality and hashing cover all three fields, while the text form shows only the
 * name.
 */
package com.garvozo.ignition.common.auth.idp;

import java.io.Serializable;
import java.util.Objects;

/**
 * Name, description and type of a configured identity provider, as listed to clients.
 */
public final class IdentityProviderMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String type;

    /**
     * The constructor is private, so every instance comes from of. No argument is checked, and any
     * field may be null.
     */
    private IdentityProviderMeta(String name, String description, String type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public static IdentityProviderMeta of(String name, String description, String type) {
        return new IdentityProviderMeta(name, description, type);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the id of the identity provider type
     */
    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        // Fields are compared null-safely, so a null matches only a null. Two metas with the same
        // name but different descriptions are not equal.
        return this == o || (o instanceof IdentityProviderMeta that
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
        // Only the name is printed, so two unequal metas can show the same text.
        return name;
    }
}
