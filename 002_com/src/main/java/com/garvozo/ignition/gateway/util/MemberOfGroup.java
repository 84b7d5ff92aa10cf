/*
 * Guava predicate that accepts a user holding any of the given group names among its roles.
 */
package com.garvozo.ignition.gateway.util;

import com.google.common.base.Predicate;
import com.garvozo.ignition.common.user.User;

public class MemberOfGroup implements Predicate<User> {

    private final String[] groups;

    public MemberOfGroup(String group) {
        this(new String[]{group});
    }

    public MemberOfGroup(String[] groups) {
        this.groups = groups;
    }

    @Override
    public boolean apply(User user) {
        // Stops at the first match; an empty array always yields false.
        for (String group : groups)
            if (user.getRoles().contains(group))
                return true;
        return false;
    }
}
