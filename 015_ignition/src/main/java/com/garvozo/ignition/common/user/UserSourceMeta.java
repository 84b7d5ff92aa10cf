package com.garvozo.ignition.common.user;

import java.io.Serializable;

/**
 * Name, description and type of a configured user source, as listed to scripts and clients.
 */
public class UserSourceMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String type;

    public UserSourceMeta(String name, String description, String type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the id of the user source type, e.g. "internal" or "database"
     */
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // A meta shows by its name in lists. No equals is defined, so two metas with the same
        // fields are still unequal.
        return name;
    }
}
