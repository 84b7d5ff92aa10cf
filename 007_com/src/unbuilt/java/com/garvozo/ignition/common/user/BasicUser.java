/*
 * Holds a user record: a property set plus profile name, id, roles, contact info and schedule
 * adjustments. The constructors and setters turn a null collection into an empty list, so the
 * @Nonnull getters do not return null for it. Contact info and schedule adjustments are stored as
 * immutable copies. Roles are stored by reference unless empty. Identity for equals and hashCode
 * comes only from profile name and id.
 */
package com.garvozo.ignition.common.user;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;

public class BasicUser extends BasicPropertySet implements User {

    protected String profileName;
    protected Serializable id;
    protected Collection<String> roles;
    /**
     * Both lists start empty because the constructors set roles but not these lists, so the
     * getters have a value before any setter runs.
     */
    protected List<ContactInfo> contactInfo = Collections.emptyList();
    protected List<ScheduleAdjustment> scheduleAdjustments = Collections.emptyList();

    public BasicUser(String profileName, Serializable id, Collection<String> roles) {
        this.profileName = profileName;
        this.id = id;
        // A null becomes an empty list. A non-null collection is kept by reference, not copied, so
        // later changes made by the caller show through getRoles.
        if (roles == null) {
            this.roles = Collections.emptyList();
        } else {
            this.roles = roles;
        }
    }

    public BasicUser(String profileName, Serializable id, Collection<String> roles, List<ContactInfo> contactInfo) {
        this(profileName, id, roles);
        setContactInfo(contactInfo);
    }

    public BasicUser setRoles(Collection<String> roles) {
        // Unlike the constructor, this treats an empty collection like null and replaces it with
        // the shared immutable empty list.
        if (CollectionUtils.isEmpty(roles)) {
            this.roles = Collections.emptyList();
        } else {
            this.roles = roles;
        }
        return this;
    }

    public BasicUser setContactInfo(List<ContactInfo> contactInfo) {
        if (contactInfo == null) {
            this.contactInfo = Collections.emptyList();
        } else {
            // copyOf takes a snapshot that cannot be modified, and Guava rejects null elements
            // with a NullPointerException.
            this.contactInfo = ImmutableList.copyOf(contactInfo);
        }
        return this;
    }

    public BasicUser setScheduleAdjustments(List<ScheduleAdjustment> scheduleAdjustments) {
        if (scheduleAdjustments == null) {
            this.scheduleAdjustments = Collections.emptyList();
        } else {
            this.scheduleAdjustments = ImmutableList.copyOf(scheduleAdjustments);
        }
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        // Any User implementation with the same profile name and id compares equal, whatever its
        // properties, roles or contact info hold; hashCode uses the same two fields to stay
        // consistent.
        if (obj instanceof User) {
            User u = (User) obj;
            return Objects.equal(profileName, u.getProfileName()) &&
                    Objects.equal(id, u.getId());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(profileName, id);
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public Serializable getId() {
        return id;
    }

    @Nonnull
    @Override
    public Collection<String> getRoles() {
        return roles;
    }

    @Nonnull
    @Override
    public List<ContactInfo> getContactInfo() {
        return contactInfo;
    }

    @Nonnull
    @Override
    public List<ScheduleAdjustment> getScheduleAdjustments() {
        return scheduleAdjustments;
    }

    @Override
    public QualifiedPath getPath() {
        // The path is built from the profile name and the value of the Username property held in
        // this property set.
        return QualifiedPath.of("usr-prov", getProfileName(), "usr", get(Username));
    }
}
