/*
 * Plain kernel holding a fixed context, profile id, name and cache timeout, plus the manager
 * passed to startup. Between startup and shutdown getManager returns that manager; before startup
 * and after shutdown it falls back to the context's user source manager through the interface
 * default. Lockout checks keep the interface defaults, which never lock out.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

public class UserSourceProfileKernelImpl implements UserSourceProfileKernel {

    private final GatewayContext context;
    private final long profileId;
    private final String profileName;
    private final long cacheTimeout;

    /**
     * Null until startup and again after shutdown, which is when getManager uses the fallback.
     */
    private UserSourceManager manager;

    public UserSourceProfileKernelImpl(
        GatewayContext context,
        long profileId,
        String profileName,
        long cacheTimeout
    ) {
        this.context = context;
        this.profileId = profileId;
        this.profileName = profileName;
        this.cacheTimeout = cacheTimeout;
    }

    @Override
    public GatewayContext getContext() {
        return context;
    }

    @Override
    public UserSourceManager getManager() {
        // orElseGet calls the fallback only while manager is null.
        return Optional.ofNullable(manager).orElseGet(UserSourceProfileKernel.super::getManager);
    }

    @Override
    public long getProfileId() {
        return profileId;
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
        manager = null;
    }
}
