package com.garvozo.ignition.common.role;

import java.io.Serializable;
import java.util.Objects;

/**
 * A role of a user source: its id within the source, its name and its notes. The id may be null
 * for a role not yet stored, which the user source then assigns.
 */
public class BasicRole implements Role, Serializable {

    private static final long serialVersionUID = 1L;

    private final String profileName;
    private final String id;
    private String name;
    private String notes;

    public BasicRole(String profileName, String id) {
        this.profileName = profileName;
        this.id = id;
    }

    /**
     * @return a new role with the same profile, id, name and notes as the given one.
     */
    public static BasicRole copy(Role role) {
        // The copy is always a BasicRole, so it may not equal the given role when that role is of
        // another Role class.
        BasicRole copy = new BasicRole(role.getProfileName(), role.getId());
        copy.setName(role.getName());
        copy.setNotes(role.getNotes());
        return copy;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public boolean equals(Object o) {
        // Name and notes take part in equality, so changing either alters the hash code of a role
        // held in a hash set or map.
        return this == o || (o instanceof BasicRole that
            && Objects.equals(profileName, that.profileName)
            && Objects.equals(id, that.id)
            && Objects.equals(name, that.name)
            && Objects.equals(notes, that.notes));
    }

    @Override
    public int hashCode() {
        return Objects.hash(profileName, id, name, notes);
    }

    @Override
    public String toString() {
        // Null until a name is set.
        return name;
    }
}
