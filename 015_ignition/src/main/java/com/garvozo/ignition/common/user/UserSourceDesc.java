package com.garvozo.ignition.common.user;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * Describes a user source to clients: its name and which edits it supports.
 */
public class UserSourceDesc implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Set<UserSourceEditCapability> editFlags;

    public UserSourceDesc(String name, Set<UserSourceEditCapability> editFlags) {
        this.name = name;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so null and empty
        // both become an empty set here. The copy also cuts ties with the caller's set.
        this.editFlags = editFlags == null || editFlags.isEmpty()
            ? EnumSet.noneOf(UserSourceEditCapability.class)
            : EnumSet.copyOf(editFlags);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the edits the user source supports
     */
    public Set<UserSourceEditCapability> getEditFlags() {
        return editFlags;
    }
}
