/*
 * Wraps a Long database key as an EntityId whose equality and hash code follow the wrapped value,
 * which lets it act as a key in the tag-store maps.
 */
package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

public class LongEntityId implements EntityId {

    private Long value;

    public LongEntityId(LongEntityId copy) {
        this.value = copy.value;
    }

    public LongEntityId(Long id) {
        assert id != null;
        this.value = id;
    }

    public Long getId() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // Only equals another LongEntityId with an equal value.
        return (obj instanceof LongEntityId) && value.equals(((LongEntityId) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value == null ? "LongEntityId[null]" : value.toString();
    }
}
