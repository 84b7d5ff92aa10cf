/*
 * Serializable pair of a profile's notification properties and its contact types, returned by
 * AlarmNotificationService.getProfileDetails.
 */
package com.garvozo.ignition.alarming.distributed.common;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.common.user.ContactType;

import java.io.Serializable;
import java.util.Collection;

public class RemoteProfileDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    Collection<NotificationProfileProperty<?>> properties;
    Collection<ContactType> contactTypes;

    public RemoteProfileDetails(Collection<NotificationProfileProperty<?>> properties, Collection<ContactType> contactTypes) {
        this.properties = properties;
        this.contactTypes = contactTypes;
    }

    public Collection<NotificationProfileProperty<?>> getProperties() {
        return properties;
    }

    public Collection<ContactType> getContactTypes() {
        return contactTypes;
    }

    @Override
    public String toString() {
        // Each collection is formatted with its own toString, and a null one prints as null.
        return String.format("profileDetails[props=%s, contactTypes=%s]", properties, contactTypes);
    }
}
