/*
 * Base for kernel decorators. Each kernel method, including getManager and both lockout hooks, is
 * forwarded to the wrapped kernel, so a subclass overrides only the calls it changes.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class UserSourceProfileKernelWrapper implements UserSourceProfileKernel {
    private final UserSourceProfileKernel kernel;

    /**
     * Package-private, so only classes in this package can extend the wrapper.
     */
    UserSourceProfileKernelWrapper(UserSourceProfileKernel kernel) {
        this.kernel = kernel;
    }

    @Override
    public GatewayContext getContext() {
        return kernel.getContext();
    }

    /**
     * Forwarded instead of left to the interface default, so the wrapped kernel's own manager,
     * such as one set at startup, is the one returned.
     */
    @Override
    public UserSourceManager getManager() {
        return kernel.getManager();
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
    public boolean isLockedOut(String identifier) {
        return kernel.isLockedOut(identifier);
    }

    @Override
    public boolean notifyFailedAttempt(String identifier) {
        return kernel.notifyFailedAttempt(identifier);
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
