/*
 * Specializes the package's generic Cache type for Role values, adding no members.
 */
package com.garvozo.ignition.gateway.authentication;

import com.garvozo.ignition.common.role.Role;

public interface RoleCache extends Cache<Role> {}
