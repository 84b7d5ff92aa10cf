/*
 * Shared per-profile services: gateway context, manager, profile name, cache timeout and lockout
 * hooks. By default no identifier is ever locked out, and a failed attempt returns false.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.model.GatewayContext;

public interface UserSourceProfileKernel {
    GatewayContext getContext();

    default UserSourceManager getManager() {
        return getContext().getUserSourceManager();
    }

    String getProfileName();

    long getCacheValidationTimeout();

    default boolean isLockedOut(String identifier) {
        return false;
    }

    default boolean notifyFailedAttempt(String identifier) {
        return false;
    }

    void startup(UserSourceManager manager);

    void shutdown();
}
