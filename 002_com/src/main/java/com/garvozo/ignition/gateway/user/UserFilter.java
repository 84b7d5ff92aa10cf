/*
 * A Guava predicate type for choosing which users to accept.
 */
package com.garvozo.ignition.gateway.user;

import com.google.common.base.Predicate;
import com.garvozo.ignition.common.user.User;

public interface UserFilter extends Predicate<User> {

}
