/*
 * An EntityId backed by a Long database key. Equality and hash come from that value, so two
 * instances holding the same key match as the same key in the tag store's id-keyed maps and
 * caches.
 */
package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

public class LongEntityId implements EntityId {
    private Long value;

    public LongEntityId(LongEntityId copy) {
        this.value= copy.value;
    }

    public LongEntityId(Long id) {
        assert id!= null;
        this.value= id;
    }

    public Long getId() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null &&
                (obj instanceof LongEntityId) &&
                value.equals(((LongEntityId) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value== null ? "LongEntityId[null]" : value.toString();
    }
}
