/*
 * Basic kernel that keeps the context, profile name and cache timeout given at construction. It
 * holds the manager passed to startup until shutdown clears it.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

/**
 * Does not override the lockout hooks, so this kernel alone never reports a lockout.
 */
public class UserSourceProfileKernelImpl implements UserSourceProfileKernel {
    private final GatewayContext context;
    private final String profileName;
    private final long cacheTimeout;
    /**
     * Not final: startup sets it and shutdown sets it back to null.
     */
    private UserSourceManager manager;


    public UserSourceProfileKernelImpl(GatewayContext context, String profileName, long cacheTimeout) {
        this.context = context;
        this.profileName = profileName;
        this.cacheTimeout = cacheTimeout;
    }

    @Override
    public GatewayContext getContext() {
        return context;
    }

    @Override
    public UserSourceManager getManager() {
        // Before startup or after shutdown the field is null, so the manager comes from the
        // gateway context through the interface default.
        return Optional.ofNullable(manager).orElseGet(UserSourceProfileKernel.super::getManager);
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public long getCacheValidationTimeout() {
        return cacheTimeout;
    }



    @Override
    public void startup(UserSourceManager manager) {
        this.manager = manager;
    }

    @Override
    public void shutdown() {
        this.manager = null;
    }
}
