/*
 * Wraps a User for script callers. Property reads and writes, profile name, id and path are passed
 * straight to the wrapped user. Roles, contact info and schedule adjustments use a
 * copy-then-write-back cycle. Each getter returns a new mutable ArrayList copied from the wrapped
 * user, and each add or remove method edits that copy and passes it to a setter. The setters
 * change the stored data only when the wrapped user is a BasicUser; for any other User they
 * silently do nothing. String-keyed get and set overloads and a dictionary-based contact adder let
 * scripts work without building Property objects.
 */
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

public class PyUser implements User {
    /**
     * The wrapped user, set once in the constructor; every read and write in this class goes
     * through it.
     */
    private User user;

    public PyUser(User user) {
        this.user = user;
    }

    public String toString() {
        return String.format("User[username=%s, firstname=%s, lastname=%s, roles=%s]",
                this.get(Username), this.get(FirstName), this.get(LastName), this.getRoles());
    }

    public Object get(String propertyName) {
        // Builds an Object-typed property from the name, so a script can read a value by its name
        // alone.
        return this.user.get(new BasicProperty(propertyName, Object.class));
    }

    @Override
    public boolean contains(Property<?> prop) {
        return this.user.contains(prop);
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        return this.user.getOrDefault(prop);
    }

    @Override
    public <T> T get(Property<T> prop) {
        return user.get(prop);
    }

    public <T> T getOrElse(Property<T> property, T value) {
        return user.getOrElse(property, value);
    }

    @Nonnull
    public Iterator<PropertyValue> iterator() {
        return this.user.iterator();
    }

    public <T> void set(Property<T> prop, T value) {
        this.user.set(prop, value);
    }

    @Override
    public void set(PropertyValue propValue) {
        this.user.set(propValue);
    }

    public void set(String propertyName, Object propValue) {
        // The property is typed by the value's runtime class, so propValue must be non-null or
        // getClass throws a NullPointerException.
        this.user.set(new BasicProperty(propertyName, propValue.getClass()), propValue);
    }

    @Override
    public void remove(Property<?> prop) {
        this.user.remove(prop);
    }

    public int getCount() {
        return this.user.getCount();
    }

    public Collection<Property<?>> getProperties() {
        return this.user.getProperties();
    }

    public List<PropertyValue> getValues() {
        return this.user.getValues();
    }

    public boolean isExtended(Property<?> prop) {
        return user.isExtended(prop);
    }

    public boolean isInherited(Property<?> prop) {
        return user.isInherited(prop);
    }

    public void merge(PropertySet other, boolean localOnly){
        user.merge(other, localOnly);
    }


    public String getProfileName() {
        return this.user.getProfileName();
    }

    public Serializable getId() {
        return this.user.getId();
    }

    @Override
    public Collection<String> getRoles() {
        // A fresh ArrayList is returned because BasicUser may hold an immutable list; callers,
        // including addRoles and removeRole, can then change it freely without touching the stored
        // roles.
        Collection<String> roles = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(user.getRoles())) {
            roles.addAll(user.getRoles());
        }
        return roles;
    }

    public void addRole(String role) {
        addRoles(Collections.singletonList(role));
    }

    public void addRoles(Collection<String> roles) {
        // Nothing happens for a wrapped user that is not a BasicUser or for null or empty input.
        // For example, stored roles [a] with input [b] gives the copy [a, b], which setRoles
        // writes back; duplicates are not filtered.
        if (this.user instanceof BasicUser && CollectionUtils.isNotEmpty(roles)) {
            Collection<String> userRoles = this.getRoles();
            if (CollectionUtils.isEmpty(userRoles)) {
                userRoles = new ArrayList<>(1);
            }
            userRoles.addAll(roles);
            setRoles(userRoles);
        }
    }

    public void removeRole(String role) {
        // Only the first equal entry is removed from the copy. If the role is absent, the
        // unchanged copy is still written back, and an emptied list becomes BasicUser's shared
        // empty list.
        Collection<String> roles = this.getRoles();
        roles.remove(role);
        setRoles(roles);
    }

    public void setRoles(Collection<String> roles) {
        // For any other User the call is silently ignored, so role edits have no effect on it.
        if (this.user instanceof BasicUser) {
            ((BasicUser) this.user).setRoles(roles);
        }
    }

    @Override
    public List<ContactInfo> getContactInfo() {
        ArrayList<ContactInfo> contactInfos = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(user.getContactInfo())) {
            contactInfos.addAll(user.getContactInfo());
        }
        return contactInfos;
    }

    public void addContactInfo(String contactType, String value) {
        ContactInfo info = new ContactInfo(contactType, value);
        List<ContactInfo> contactInfoList = this.getContactInfo();
        if (CollectionUtils.isEmpty(contactInfoList)) {
            contactInfoList = new ArrayList<>(1);
        }
        // The new entry is appended after the existing ones, and the whole list replaces the
        // stored one.
        contactInfoList.add(info);
        setContactInfo(contactInfoList);
    }

    @SuppressWarnings("unused")
    public void addContactInfo(PyDictionary contactDictionary) {
        // Each key and its value become a ContactInfo through their toString forms; for example, a
        // dictionary {"sms": 123} adds ContactInfo("sms", "123"). An empty dictionary writes
        // nothing back.
        PyList keys = contactDictionary.keys();

        if (keys.__len__() > 0) {
            List<ContactInfo> contactInfoList = this.getContactInfo();
            if (CollectionUtils.isEmpty(contactInfoList)) {
                contactInfoList = new ArrayList<>(keys.__len__());
            }

            for (int i = 0; i < keys.__len__(); i++) {
                // Keys are read by position from the list that keys() returned, so the added
                // entries follow that list's order.
                PyObject key = keys.__finditem__(i);
                String contactType = key.toString();
                String value = contactDictionary.__getitem__(key).toString();
                contactInfoList.add(new ContactInfo(contactType, value));
            }
            setContactInfo(contactInfoList);
        }
    }

    public void setContactInfo(List<ContactInfo> contactInfo) {
        // As with roles, contact info changes only for a BasicUser; BasicUser then stores an
        // immutable copy of the list.
        if (this.user instanceof BasicUser) {
            ((BasicUser) this.user).setContactInfo(contactInfo);
        }
    }

    public void removeContactInfo(String contactType, String value) {
        ContactInfo contact = new ContactInfo(contactType, value);
        List<ContactInfo> contactInfo = this.getContactInfo();
        // Removal depends on ContactInfo equality with a newly built instance; only the first
        // match goes, and the list is written back even when nothing matched.
        contactInfo.remove(contact);
        setContactInfo(contactInfo);
    }

    @Override
    public List<ScheduleAdjustment> getScheduleAdjustments() {
        List<ScheduleAdjustment> scheduleAdjustments = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(user.getScheduleAdjustments())) {
            scheduleAdjustments.addAll(user.getScheduleAdjustments());
        }
        return scheduleAdjustments;
    }

    public void addScheduleAdjustment(@Nonnull Date start, @Nonnull Date end, boolean available, @Nullable String note){
        ScheduleAdjustment adjustment = new ScheduleAdjustment(start, end, available, note);
        List<ScheduleAdjustment> adjustments = this.getScheduleAdjustments();

        if (CollectionUtils.isEmpty(adjustments)) {
            adjustments = new ArrayList<>(1);
        }

        adjustments.add(adjustment);
        setScheduleAdjustments(adjustments);
    }

    /**
     * Allows a caller to add a list of schedule adjustments.
     */
    public void addScheduleAdjustments(List<ScheduleAdjustment> scheduleAdjustments){
        // The argument must be non-null, since addAll on a null collection throws a
        // NullPointerException. Its elements are appended in order after the existing adjustments,
        // without checking for duplicates.
        List<ScheduleAdjustment> adjustments = this.getScheduleAdjustments();

        if (CollectionUtils.isEmpty(adjustments)) {
            adjustments = new ArrayList<>(1);
        }

        adjustments.addAll(scheduleAdjustments);
        setScheduleAdjustments(adjustments);
    }

    public void removeScheduleAdjustment(@Nonnull Date start, @Nonnull Date end, boolean available, @Nullable String note){
        ScheduleAdjustment adjustment = new ScheduleAdjustment(start, end, available, note);
        List<ScheduleAdjustment> adjustments = this.getScheduleAdjustments();
        // This matches by ScheduleAdjustment equality against an instance built from the four
        // arguments, and removes only the first match.
        adjustments.remove(adjustment);
        setScheduleAdjustments(adjustments);
    }

    @SuppressWarnings("WeakerAccess")
    public void setScheduleAdjustments(List<ScheduleAdjustment> scheduleAdjustments){
        // As with the other setters, this has no effect unless the wrapped user is a BasicUser.
        if (this.user instanceof BasicUser) {
            ((BasicUser) this.user).setScheduleAdjustments(scheduleAdjustments);
        }
    }

    @SuppressWarnings("unused")
    public QualifiedPath getPath() {
        return this.user.getPath();
    }

}
