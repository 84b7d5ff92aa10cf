package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * Used for creating runtime instances of {@link UserSourceProfile}.
 */
public abstract class UserSourceProfileType extends BaseExtensionPointType
{
    /**
     * Initializes the authenticator type with a caption and description taken from the keys: <i><pre>
     * AuthenticatorTypes.[type].Display
     * AuthenticatorTypes.[type].Description
     * </pre></i>
     */
    public UserSourceProfileType(String typeId) {
        // Display and description are resource keys, for example typeId "x" gives
        // "AuthenticatorTypes.x.Display".
        super(typeId,
            "AuthenticatorTypes." + typeId + ".Display",
            "AuthenticatorTypes." + typeId + ".Description");
    }

    /**
     * Initializes the type with the given name and description.
     */
    public UserSourceProfileType(String typeId, String name, String description) {
        super(typeId, name, description);
    }


    /**
     * Creates a new profile from the given record.
     */
    public abstract UserSourceProfile createNewProfile(UserSourceProfileRecord profileRecord, GatewayContext context)
        throws Exception;


    /**
     * Create and return an appropriate {@link UserSourceProfileKernel} for this type's profiles. If lockout is
     * enabled with positive attempts and window, the kernel is wrapped to track lockouts.
     */
    protected UserSourceProfileKernel createKernel(UserSourceProfileRecord profile, GatewayContext context) {
        // The base kernel is always built; lockout tracking, when on, wraps it and does not
        // replace it.
        UserSourceProfileKernel kernel = new UserSourceProfileKernelImpl(context, profile.getName(), profile.getCacheValidationTimeout());

        boolean lockoutEnabled = profile.isLockoutEnabled();
        long lockoutAttempts = profile.getLockoutAttempts();
        long lockoutWindow = profile.getLockoutWindow();
        // All three conditions must hold. For example, enabled with 5 attempts and a window of 15
        // wraps the kernel, while a window of 0 returns the plain kernel.
        if(lockoutEnabled && lockoutAttempts > 0 && lockoutWindow > 0) {
            return new LockoutTrackingUserSourceProfileKernel(kernel, profile.getLockoutAttempts(), profile.getLockoutWindow());
        }
        else {
            return kernel;
        }
    }
}
