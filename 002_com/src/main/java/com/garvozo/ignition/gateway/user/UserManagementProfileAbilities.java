package com.garvozo.ignition.gateway.user;

/**
 * There can be cases where a user management source should not be a target for changing User and/or Group information.
 * This is just an easy way to lock out these editable elements.
 */
public enum UserManagementProfileAbilities {
    /**
     * Users and groups are locked out independently of each other.
     */
    ALTER_USERS,
    ALTER_GROUPS
}
