package com.garvozo.ignition.gateway.alert.notification.distrogroups;

import java.io.Serializable;
import java.util.Objects;

/**
 * A contact of a distribution email profile: a name and an email address, kept by id in the
 * profile's contacts table and mapped to the groups whose alerts it receives. A new contact has id
 * -1 until it is inserted. Like DistroGroup, two contacts are equal when their ids are.
 */
public class DistroContact implements Serializable {

    private Integer id;
    private String name;
    private String email;

    public DistroContact() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts. Two contacts with null ids are equal, even with different names or
        // emails.
        return o instanceof DistroContact && Objects.equals(id, ((DistroContact) o).getId());
    }

    @Override
    public int hashCode() {
        // This matches equals. Changing the id of a contact held in a hash set or map leaves it
        // unfindable.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // This is null until a name is set.
        return getName();
    }
}
