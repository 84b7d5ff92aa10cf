package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * Shared core of a profile: identity, context, lockout hooks and lifecycle. Wrappers decorate it
 * by delegation.
 */
public interface UserSourceProfileKernel {

    GatewayContext getContext();

    /**
     * Looked up through the gateway context each time unless an implementation caches it.
     */
    default UserSourceManager getManager() {
        return getContext().getUserSourceManager();
    }

    long getProfileId();

    String getProfileName();

    /**
     * @return the period of time, in milliseconds, that this user source's information can go unvalidated before
     * it's considered to be "in need of validation".
     */
    long getCacheValidationTimeout();

    /**
     * Check if a given user is locked out.
     *  @param principal The username of the user to check.
     *
     */
    public default boolean isLockedOut(String principal) {
        // By default nobody is ever locked out.
        return false;
    }

    /**
     * This method should be called by the user source profile upon every failed attempt.
     *  @param user The username of the user.
     */
    public default boolean notifyFailedAttempt(String user) {
        // The return value reports whether this attempt puts the user into lockout; by default it
        // never does.
        return false;
    }

    /**
     * Called when this provider and profile start up.
     */
    void startup(UserSourceManager manager);

    /**
     * Called when this provider and profile shut down.
     *
     * @see #startup(UserSourceManager)
     */
    void shutdown();
}
