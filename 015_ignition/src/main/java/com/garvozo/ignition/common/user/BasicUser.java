/*
 * Keeps a user's profile name, id and roles in fields, and other attributes such as the username
 * as properties of the inherited property set. Roles live in a modifiable ArrayList, while contact
 * info and schedule adjustments are held as immutable copies that the setters replace whole.
 * equals and hashCode use only the profile name and the id's string form, and a custom writeObject
 * fixes the serialized order of the fields.
 */
package com.garvozo.ignition.common.user;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Basic implementation of the User interface.
 */
public class BasicUser extends BasicPropertySet implements User {

    private static final long serialVersionUID = -2178452795059728088L;

    protected String profileName;
    protected Serializable id;
    /**
     * Holds its own copy of the given roles, but getRoles hands out this list itself, so callers
     * who change it change the user.
     */
    protected List<String> roles;
    /**
     * Starts as the shared empty immutable list, so the getter never returns null;
     * setContactInfo(null) gives the same.
     */
    protected List<ContactInfo> contactInfo = immutableListOf(null);
    protected List<ScheduleAdjustment> scheduleAdjustments = immutableListOf(null);

    public BasicUser(String profileName, String id, Collection<String> roles) {
        this.profileName = profileName;
        this.id = id;
        this.roles = mutableListOf(roles);
    }

    public BasicUser(String profileName, String id, Collection<String> roles, List<ContactInfo> contactInfo) {
        this(profileName, id, roles);
        setContactInfo(contactInfo);
    }

    /**
     * Returns an immutable copy of the given elements, or the shared empty immutable list if null or empty is passed.
     */
    private static <T> ImmutableList<T> immutableListOf(@Nullable Collection<T> elements) {
        // ImmutableList.copyOf rejects null elements, so a non-empty collection containing null
        // throws NullPointerException here.
        return elements == null || elements.isEmpty() ? ImmutableList.of() : ImmutableList.copyOf(elements);
    }

    /**
     * Returns a new modifiable ArrayList holding the given elements; empty if null or empty is passed.
     */
    private static <T> List<T> mutableListOf(@Nullable Collection<T> elements) {
        return elements == null || elements.isEmpty() ? new ArrayList<>() : new ArrayList<>(elements);
    }


    public BasicUser setRoles(@Nullable Collection<String> roles) {
        this.roles = mutableListOf(roles);
        return this;
    }

    public BasicUser setContactInfo(@Nullable List<ContactInfo> contactInfo) {
        this.contactInfo = immutableListOf(contactInfo);
        return this;
    }

    public BasicUser setScheduleAdjustments(@Nullable List<ScheduleAdjustment> scheduleAdjustments) {
        this.scheduleAdjustments = immutableListOf(scheduleAdjustments);
        return this;
    }

    @Override
    public void setProfileName(@Nullable String newProfileName) {
        // A null profile name is stored as the empty string, though the constructors store
        // whatever they are given, including null.
        this.profileName = Objects.toString(newProfileName, "");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof User) {
            User u = (User) obj;
            // Compares ids in their string form, so a Long id equals the same id held as a String.
            return Objects.equals(profileName, u.getProfileName()) && Objects.equals(getId(), u.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, using the id's string form, so users
        // that are equal hash alike.
        return Objects.hash(profileName, getId());
    }

    public String getProfileName() {
        return profileName;
    }

    @Override
    public String getId() {
        if (id == null) return null;
        return String.valueOf(id);
    }

    public @NonNull List<String> getRoles() {
        return roles;
    }

    @Override
    public @NonNull List<ContactInfo> getContactInfo() {
        return contactInfo;
    }

    @Override
    public @NonNull List<ScheduleAdjustment> getScheduleAdjustments() {
        return scheduleAdjustments;
    }

    @Override
    public QualifiedPath getPath() {
        // Built from the profile name and the Username property; for example, profile "default"
        // and username "admin" give the segments usr-prov, default, usr, admin.
        return QualifiedPath.of(
            "usr-prov",
            getProfileName(),
            "usr",
            get(User.Username)
        );
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes five objects in a fixed order: contact info, id, profile name, roles and schedule
        // adjustments. Whatever reads the stream must take them in the same order.
        out.writeObject(this.contactInfo);

        if (id == null) out.writeObject(null);
        else if (id instanceof String) {
            try {
                // An id made only of digits is written as a Long, so "42" goes out as 42L. "abc"
                // fails to parse and is written as the string.
                out.writeObject(Long.valueOf((String) id));
            }
            catch (NumberFormatException e) {
                out.writeObject(id);
            }
        }
        else if (id instanceof Long) out.writeObject(id);

        out.writeObject(this.profileName);
        out.writeObject(this.roles);
        out.writeObject(this.scheduleAdjustments);

    }

}
