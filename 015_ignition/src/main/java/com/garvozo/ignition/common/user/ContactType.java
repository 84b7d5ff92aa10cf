/*
 * Defines kinds of contact method, each identified by a key string and carrying a localized
 * display name and an optional icon resource path. Four built-in kinds are provided as constants.
 * Two instances count as the same kind when their keys match, and they sort by key.
 */
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

/**
 * Describes a type of contact method that a user can associate with their
 * account.
 */
public class ContactType implements Serializable, Comparable<ContactType> {

    private static final long serialVersionUID = 1L;

    public static final ContactType EMAIL = new ContactType(
        "email",
        new LocalizedString("ContactType.email"),
        "/res/sys/img/icons/contact-types/email.svg");
    public static final ContactType PHONE = new ContactType(
        "phone",
        new LocalizedString("ContactType.phone"),
        "/res/sys/img/icons/contact-types/phone.svg");
    public static final ContactType SMS = new ContactType(
        "sms",
        new LocalizedString("ContactType.sms"),
        "/res/sys/img/icons/contact-types/sms.svg");
    public static final ContactType WHATSAPP = new ContactType(
        "whatsapp",
        new LocalizedString("ContactType.whatsapp"),
        "/res/sys/img/icons/contact-types/whatsapp.svg");

    private final String contactType;
    private final LocalizedString displayName;
    private final String iconPath;

    public ContactType(String contactType, LocalizedString displayName) {
        // Leaves the icon path null, so getIconPath returns an empty Optional.
        this(contactType, displayName, null);
    }

    public ContactType(String contactType, LocalizedString displayName, String iconPath) {
        this.contactType = Objects.requireNonNull(contactType, "contactType cannot be null");
        this.displayName = Objects.requireNonNull(displayName, "displayName cannot be null");
        this.iconPath = iconPath;
    }

    public String getContactType() {
        return contactType;
    }

    public LocalizedString getDisplayName() {
        return displayName;
    }

    /**
     * @return an optional resource path to the icon to represent this contact type.
     */
    public Optional<String> getIconPath() {
        return Optional.ofNullable(iconPath);
    }

    @Override
    public String toString() {
        // Shows the display name rather than the key, so the text depends on LocalizedString's own
        // toString.
        return displayName.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Only the key counts: a ContactType built with key "email" and any other display name or
        // icon equals EMAIL and has the same hash.
        return (obj instanceof ContactType) && ((ContactType) obj).contactType.equals(contactType);
    }

    @Override
    public int hashCode() {
        return contactType.hashCode();
    }

    @Override
    public int compareTo(ContactType o) {
        // Orders by key alone, through the shared comparator in TypeUtilities; display name and
        // icon play no part.
        return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(contactType, o.contactType);
    }

}
