/*
 * Forwards every kernel call to the wrapped kernel, so a subclass overrides only the calls it
 * changes, as the lockout tracker does. Since the wrapped kernel can itself be a wrapper, layers
 * stack and each call passes down until a layer handles it.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class UserSourceProfileKernelWrapper implements UserSourceProfileKernel {

    private final UserSourceProfileKernel kernel;


    /**
     * Package-private, so only classes in this package can subclass the wrapper.
     */
    UserSourceProfileKernelWrapper(UserSourceProfileKernel kernel) {
        this.kernel = kernel;
    }

    public GatewayContext getContext() {
        return kernel.getContext();
    }

    /**
     * Forwarding overrides the interface default, so the inner kernel decides which manager is
     * returned, including the stored one while started.
     */
    public UserSourceManager getManager() {
        return kernel.getManager();
    }

    @Override
    public long getProfileId() {
        return kernel.getProfileId();
    }

    @Override
    public String getProfileName() {
        return kernel.getProfileName();
    }

    @Override
    public long getCacheValidationTimeout() {
        return kernel.getCacheValidationTimeout();
    }

    @Override
    public boolean isLockedOut(String user) {
        return kernel.isLockedOut(user);
    }

    @Override
    public boolean notifyFailedAttempt(String user) {
        return kernel.notifyFailedAttempt(user);
    }

    @Override
    public void startup(UserSourceManager manager) {
        kernel.startup(manager);
    }

    @Override
    public void shutdown() {
        kernel.shutdown();
    }
}
