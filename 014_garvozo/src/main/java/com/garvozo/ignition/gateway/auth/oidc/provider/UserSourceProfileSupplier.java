/*
 * Supplies a user source profile on demand, or an empty Optional when none resolves.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.util.Optional;

@FunctionalInterface
public interface UserSourceProfileSupplier {
    Optional<UserSourceProfile> get();
}
