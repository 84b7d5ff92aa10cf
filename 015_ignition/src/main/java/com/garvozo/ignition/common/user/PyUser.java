/*
 * Wraps a User and forwards every property-set and identity call to it, adding access to
 * properties by name and helpers that take Jython dictionaries. The list getters hand out fresh
 * ArrayList copies. The add and remove helpers edit such a copy and pass it back through setters
 * that act only when the wrapped user is a BasicUser, so on any other User those changes are
 * dropped without error. The nested Gson adapter writes the wrapped user's own JSON and reads it
 * back as a BasicUser inside a new PyUser.
 */
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

public class PyUser implements User {

    /**
     * The wrapped user. PyUser keeps no state of its own, so every read and write lands on this
     * object.
     */
    private final User user;

    public PyUser(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return String.format(
            "User[username=%s, firstname=%s, lastname=%s, roles=%s]",
            get(Username), get(FirstName), get(LastName), getRoles()
        );
    }

    public Object get(String propertyName) {
        // Builds a property of the given name typed as Object, so callers need no Property
        // constant.
        return user.get(new BasicProperty<>(propertyName, Object.class));
    }

    @Override
    public boolean contains(Property<?> prop) {
        return user.contains(prop);
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        return user.getOrDefault(prop);
    }

    @Override
    public <T> T get(Property<T> prop) {
        return user.get(prop);
    }

    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        return user.getOrElse(property, value);
    }

    @NonNull
    @Override
    public Iterator<PropertyValue> iterator() {
        return user.iterator();
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        user.set(prop, value);
    }

    @Override
    public void set(PropertyValue propValue) {
        user.set(propValue);
    }

    public void set(String propertyName, Object propValue) {
        // The property type comes from the value's runtime class, so a null value throws
        // NullPointerException here.
        user.set(new BasicProperty(propertyName, propValue.getClass()), propValue);
    }

    @Override
    public void remove(Property<?> prop) {
        user.remove(prop);
    }

    @Override
    public int getCount() {
        return user.getCount();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        return user.getProperties();
    }

    @Override
    public List<PropertyValue> getValues() {
        return user.getValues();
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        return user.isExtended(prop);
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        return user.isInherited(prop);
    }

    @Override
    public void merge(PropertySet other, boolean localOnly) {
        user.merge(other, localOnly);
    }

    @Override
    public String getProfileName() {
        return user.getProfileName();
    }

    @Override
    public void setProfileName(@Nullable String newProfileName) {
        user.setProfileName(newProfileName);
    }

    @Override
    public String getId() {
        return user.getId();
    }

    @Override
    public List<String> getRoles() {
        // Use ArrayList to preserve indexed get(int i)
        return new ArrayList<>(user.getRoles());
    }

    public void addRole(String role) {
        addRoles(Collections.singletonList(role));
    }

    public void addRoles(Collection<String> roles) {
        // Does nothing when roles is null or empty, or when the wrapped user is not a BasicUser.
        if (user instanceof BasicUser && CollectionUtils.isNotEmpty(roles)) {
            // getRoles returns a copy, so new roles are appended to that copy and reach the user
            // only through setRoles. Duplicates are not filtered, so adding a role the user
            // already has lists it twice.
            Collection<String> userRoles = getRoles();
            if (CollectionUtils.isEmpty(userRoles)) {
                userRoles = new ArrayList<>(1);
            }

            userRoles.addAll(roles);
            setRoles(userRoles);
        }
    }

    public void removeRole(String role) {
        Collection<String> roles = getRoles();
        // List.remove drops only the first matching entry; if the role is absent, the list is
        // written back unchanged.
        roles.remove(role);
        setRoles(roles);
    }

    public void setRoles(Collection<String> roles) {
        // Only BasicUser exposes a roles setter, so for other User types this call and the role
        // helpers above have no effect.
        if (user instanceof BasicUser) {
            ((BasicUser) user).setRoles(roles);
        }
    }

    @Override
    public List<ContactInfo> getContactInfo() {
        // Null or empty contact info from the wrapped user yields an empty list, never null.
        ArrayList<ContactInfo> contactInfos = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(user.getContactInfo())) {
            contactInfos.addAll(user.getContactInfo());
        }
        return contactInfos;
    }

    public void addContactInfo(String contactType, String value) {
        ContactInfo info = new ContactInfo(contactType, value);
        List<ContactInfo> contactInfoList = getContactInfo();

        if (CollectionUtils.isEmpty(contactInfoList)) {
            contactInfoList = new ArrayList<>(1);
        }
        contactInfoList.add(info);
        // When the wrapped user is a BasicUser it keeps an immutable copy, so later changes to
        // contactInfoList do not reach the user.
        setContactInfo(contactInfoList);
    }

    public void addContactInfo(PyDictionary contactDictionary) {
        PyList keys = contactDictionary.keys();
        // An empty dictionary leaves the contact info untouched.
        if (keys.__len__() > 0) {
            List<ContactInfo> contactInfoList = getContactInfo();

            if (CollectionUtils.isEmpty(contactInfoList)) {
                contactInfoList = new ArrayList<>(keys.__len__());
            }

            String contactType, value;
            PyObject key;
            ContactInfo info;
            for (int i = 0; i < keys.__len__(); i++) {
                key = keys.__finditem__(i);
                // Each key becomes the contact type and its value the contact value, both through
                // toString. For example, a dictionary mapping "phone" to "100" appends
                // ContactInfo("phone", "100") after any existing entries.
                contactType = key.toString();
                value = contactDictionary.__getitem__(key).toString();
                info = new ContactInfo(contactType, value);
                contactInfoList.add(info);
            }

            setContactInfo(contactInfoList);
        }
    }

    public void setContactInfo(List<ContactInfo> contactInfo) {
        if (user instanceof BasicUser) {
            ((BasicUser) user).setContactInfo(contactInfo);
        }
    }

    public void removeContactInfo(String contactType, String value) {
        ContactInfo contact = new ContactInfo(contactType, value);
        List<ContactInfo> contactInfo = getContactInfo();
        // Removes the first stored entry equal to a ContactInfo built from the same type and
        // value; nothing changes if none matches.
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

    public void addScheduleAdjustment(@NonNull Date start, @NonNull Date end, boolean available, @Nullable String note) {
        ScheduleAdjustment adjustment = new ScheduleAdjustment(start, end, available, note);
        List<ScheduleAdjustment> adjustments = getScheduleAdjustments();

        if (CollectionUtils.isEmpty(adjustments)) {
            adjustments = new ArrayList<>(1);
        }
        adjustments.add(adjustment);
        setScheduleAdjustments(adjustments);
    }

    public void addScheduleAdjustments(List<ScheduleAdjustment> scheduleAdjustments) {
        List<ScheduleAdjustment> adjustments = getScheduleAdjustments();

        if (CollectionUtils.isEmpty(adjustments)) {
            adjustments = new ArrayList<>(1);
        }
        // A null list throws NullPointerException from addAll. Entries are appended after the
        // existing ones without checking for duplicates.
        adjustments.addAll(scheduleAdjustments);
        setScheduleAdjustments(adjustments);
    }

    public void removeScheduleAdjustment(@NonNull Date start, @NonNull Date end, boolean available, @Nullable String note) {
        ScheduleAdjustment adjustment = new ScheduleAdjustment(start, end, available, note);
        List<ScheduleAdjustment> adjustments = getScheduleAdjustments();
        // Removes the first stored adjustment equal to one built from the four arguments; nothing
        // changes if none matches.
        adjustments.remove(adjustment);
        setScheduleAdjustments(adjustments);
    }

    public void setScheduleAdjustments(List<ScheduleAdjustment> scheduleAdjustments) {
        if (user instanceof BasicUser) {
            ((BasicUser) user).setScheduleAdjustments(scheduleAdjustments);
        }
    }

    @Override
    public QualifiedPath getPath() {
        return user.getPath();
    }

    public static class GsonAdapter implements JsonSerializer<PyUser>, JsonDeserializer<PyUser> {

        @Override
        public JsonElement serialize(PyUser pyUser, Type type, JsonSerializationContext jsonSerializationContext) {
            User user = pyUser.user;
            // Serializes with the wrapped user's runtime class, so the JSON is the same as for the
            // user alone, with no wrapper around it.
            return jsonSerializationContext.serialize(user, user.getClass());
        }

        @Override
        public PyUser deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializer) throws JsonParseException {
            // Always rebuilds a BasicUser, whatever class was written, so the mutating helpers of
            // the returned PyUser work after a round trip.
            User user = jsonDeserializer.deserialize(jsonElement, BasicUser.class);
            return new PyUser(user);
        }
    }

}
