/*
 * Guava predicate that accepts a contact only when its contact type matches the email contact
 * type.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.google.common.base.Predicate;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;

public class IsEmailContactInfo implements Predicate<ContactInfo> {
    @Override public boolean apply(ContactInfo contactInfo) {
        // Calling equals on the email constant makes a null contact type yield false.
        return ContactType.EMAIL.getContactType().equals(contactInfo.getContactType());
    }
}
