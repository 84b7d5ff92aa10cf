package com.garvozo.ignition.common.search;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * A named part of objects of type T that a filter can put a {@link Condition} on: it reads the
 * value of type V that a condition of type C is tested against.
 * <p>
 * Fields are identified by their name, so a field read back from a serialized filter still
 * matches the declared constant of the same name.
 */
public abstract class Field<T, V, C extends Condition<V>> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    protected Field(String name) {
        // The name must not be null, as equals and hashCode dereference it.
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the value of this field in the target object.
     */
    public abstract @Nullable V getValueFor(T target);

    @Override
    public boolean equals(Object obj) {
        // Any two fields with the same name are equal, whatever their class or type parameters, so
        // names must stay distinct among fields that can meet.
        return this == obj || (obj instanceof Field<?, ?, ?> other && name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
