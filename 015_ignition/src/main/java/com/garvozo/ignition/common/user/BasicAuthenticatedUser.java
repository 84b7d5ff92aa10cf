/*
 * Pairs a user with the moment it was authenticated. The first constructor copies a source user's
 * profile name, id, roles, contact info, schedule adjustments and properties into a BasicUser,
 * then keeps the timestamp beside them; the other constructors take the username directly and
 * default the timestamp to the current time.
 */
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Basic implementation of AuthenticatedUser.
 */
public class BasicAuthenticatedUser extends BasicUser implements AuthenticatedUser {

    private static final long serialVersionUID = 8670692390923550487L;

    /**
     * Set only by the constructors and never checked, so a null passed in comes back from
     * getAuthenticationTimestamp.
     */
    Date timestamp;

    public BasicAuthenticatedUser(User user, Date authTimestamp) {
        super(user.getProfileName(), user.getId(), user.getRoles());
        setContactInfo(user.getContactInfo());
        setScheduleAdjustments(user.getScheduleAdjustments());
        // A source user without a Username property is rejected with IllegalArgumentException,
        // even though its roles and lists were already copied above.
        if (!user.contains(Username)) {
            throw new IllegalArgumentException("Missing username.");
        }
        merge(user);
        this.timestamp = authTimestamp;
    }

    public BasicAuthenticatedUser(String profileName, String id, String username, Collection<String> roles) {
        // Stamps the authentication with the time this object is built.
        this(profileName, id, username, roles, new Date());
    }

    public BasicAuthenticatedUser(String profileName, String id, String username, Collection<String> roles, Date timestamp) {
        super(profileName, id, roles);
        set(Username, username);
        this.timestamp = timestamp;
    }


    /**
     * Covariant override, so chained calls keep the BasicAuthenticatedUser type.
     */
    @Override
    public BasicAuthenticatedUser setContactInfo(List<ContactInfo> contactInfo) {
        super.setContactInfo(contactInfo);
        return this;
    }

    @Override
    public BasicAuthenticatedUser setScheduleAdjustments(List<ScheduleAdjustment> scheduleAdjustments) {
        super.setScheduleAdjustments(scheduleAdjustments);
        return this;
    }

    public String getUsername() {
        return get(Username);
    }

    public Date getAuthenticationTimestamp() {
        return timestamp;
    }

    public List<String> getZones() {
        // Security zones are stored as an untyped list property. A missing value becomes an empty
        // list; otherwise callers get a read-only view that still reflects later changes to the
        // stored list.
        List zones = get(SecurityZones);
        return zones == null ? Collections.emptyList() : Collections.unmodifiableList(zones);
    }
}
