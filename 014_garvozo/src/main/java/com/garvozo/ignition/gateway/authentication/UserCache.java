/*
 * A cache of users that can also look up a single user by username.
 */
package com.garvozo.ignition.gateway.authentication;

import com.garvozo.ignition.common.user.User;

import java.util.Optional;

public interface UserCache extends Cache<User> {

    Optional<User> get(String username) throws Exception;

}
