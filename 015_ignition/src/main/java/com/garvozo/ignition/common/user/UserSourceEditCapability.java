/*
 * Lists the user and role edits that a user source may support.
 */
package com.garvozo.ignition.common.user;

public enum UserSourceEditCapability {
    EDIT_USERNAME,
    EDIT_PASSWORD,
    EDIT_USER_META,
    ADD_USER,
    DELETE_USER,
    ADD_ROLE,
    EDIT_ROLENAME,
    EDIT_ROLE_META,
    DELETE_ROLE
}
