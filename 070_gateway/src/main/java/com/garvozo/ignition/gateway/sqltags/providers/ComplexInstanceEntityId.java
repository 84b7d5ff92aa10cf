package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

import java.util.Objects;

/**
 * Identifies a member of a complex (UDT) instance: the id of the instance tag together with the UID of the member
 * inside it. The member has no stored record of its own; overrides for it are stored on the instance under the
 * member's path.
 */
public class ComplexInstanceEntityId implements EntityId {

    private final EntityId id;
    private final String path;

    /**
     * @param id   the id of the instance tag
     * @param path the UID of the member within the instance
     */
    public ComplexInstanceEntityId(EntityId id, String path) {
        this.id = id;
        this.path = path;
    }

    /** The id of the instance tag that holds the member. */
    public EntityId getId() {
        return id;
    }

    /** The UID of the member within the instance. */
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof ComplexInstanceEntityId)) {
            return false;
        }
        ComplexInstanceEntityId other = (ComplexInstanceEntityId) obj;
        return Objects.equals(id, other.id) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal ids hash alike and work as map keys.
        return Objects.hash(id, path);
    }

    @Override
    public String toString() {
        // An instance id printing as 12 with member UID abc gives "12/abc". The path is not
        // escaped.
        return id + "/" + path;
    }
}
