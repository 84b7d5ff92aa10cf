/*
 * Abstract base for one kind of user source. It holds the settings class for that kind and reports
 * the user-source resource type. Subclasses build a live UserSourceProfile from a decoded profile
 * config in createNewProfile, and they can call createKernel to get the shared profile kernel.
 * That kernel gains lockout tracking only when the config asks for it. Class initialization also
 * adds five authentication property resources to the shared BundleUtil bundle.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.authentication.resources.ADAuthPropertiesResource;
import com.garvozo.ignition.gateway.authentication.resources.ADHybridPropertiesResource;
import com.garvozo.ignition.gateway.authentication.resources.ADtoDBHybridAuthPropertiesResource;
import com.garvozo.ignition.gateway.authentication.resources.DBAuthPropertiesResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalAuthPropertiesResource;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

public abstract class UserSourceExtensionPoint<S> extends AbstractExtensionPoint<S> {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "user-source");

    private final Class<S> settingsType;


    /**
     * Derives both bundle keys from the id: for id "db" they become AuthenticatorTypes.db.Display
     * and AuthenticatorTypes.db.Description.
     */
    protected UserSourceExtensionPoint(String id, Class<S> settingsType) {
        this(id, "AuthenticatorTypes." + id + ".Display", "AuthenticatorTypes." + id + ".Description", settingsType);
    }

    protected UserSourceExtensionPoint(String id, String displayKey, String descriptionKey, Class<S> settingsType) {
        super(id, displayKey, descriptionKey);
        this.settingsType = settingsType;
    }

    /**
     * Turns one decoded profile config into a running profile, and any failure propagates to the
     * caller as an exception.
     */
    public abstract UserSourceProfile createNewProfile(GatewayContext context, DecodedResource<ExtensionPointConfig<UserSourceProfileConfig,?>> properties) throws Exception;

    @Override
    public ResourceType resourceType() {
        return RESOURCE_TYPE;
    }

    /**
     * The config's compact constructor has already replaced nulls, so unboxing these values cannot
     * fail. With lockout enabled, 5 attempts and window 15, the plain kernel is wrapped in a
     * LockoutTrackingUserSourceProfileKernel. If lockout is disabled, or attempts or window is 0
     * or negative, the plain kernel is returned and nothing is tracked.
     */
    protected UserSourceProfileKernel createKernel(String profileName, UserSourceProfileConfig config, GatewayContext context) {
        var kernel = new UserSourceProfileKernelImpl(context, profileName, config.cacheValidationTimeout());
        boolean lockoutEnabled = config.lockoutEnabled();
        long lockoutAttempts = config.lockoutAttempts();
        long lockoutWindow = config.lockoutWindow();
        return lockoutEnabled && lockoutAttempts > 0 && lockoutWindow > 0
            ? new LockoutTrackingUserSourceProfileKernel(kernel, config.lockoutAttempts(), config.lockoutWindow())
            : kernel;
    }

    @Override
    public Optional<Class<S>> settingsType() {
        // Void.class as the settings type means this kind has no settings, so an empty Optional
        // comes back; any other class is returned wrapped.
        return Optional.of(settingsType)
            .filter(clazz -> clazz != Void.class);
    }

    static {
        // Runs once, when the class is initialized, so these bundles are in place before any
        // subclass instance is built.
        var bundle = BundleUtil.get();
        bundle.addBundle(ADAuthPropertiesResource.class);
        bundle.addBundle(ADHybridPropertiesResource.class);
        bundle.addBundle(ADtoDBHybridAuthPropertiesResource.class);
        bundle.addBundle(DBAuthPropertiesResource.class);
        bundle.addBundle(InternalAuthPropertiesResource.class);
    }
}
