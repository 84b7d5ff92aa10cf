package com.garvozo.ignition.alarming.common.rosters;

import com.garvozo.ignition.common.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An on-call roster as handed to scripts and to the client over RPC: its name, description and
 * the users on it, in roster order.
 */
public class RosterModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    /**
     * Starts empty so that getUsers never returns null.
     */
    private List<User> users = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Never null: a roster without users has an empty list.
     */
    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        // A null list becomes a new empty list. Any other list is kept as given, not copied, so
        // later changes to it show through.
        this.users = users == null ? new ArrayList<>() : users;
    }
}
