package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * Base class for extensions that provide the authentication profiles.
 */
public abstract class UserSourceProfileType extends BaseExtensionPointType {
    /**
     * Derives both bundle keys from the id, e.g. id x gives AuthenticatorTypes.x.Display and
     * AuthenticatorTypes.x.Description.
     */
    public UserSourceProfileType(String profileTypeId) {
        super(profileTypeId, "AuthenticatorTypes." + profileTypeId + ".Display", "AuthenticatorTypes." + profileTypeId + ".Description");
    }

    /**
     * For types whose bundle keys do not follow the AuthenticatorTypes.<id> pattern.
     */
    public UserSourceProfileType(String profileTypeId, String displayKey, String descriptionKey) {
        super(profileTypeId, displayKey, descriptionKey);
    }

    /**
     * Creates the authentication profile for the given record.
     *
     * @param rec resource record providing configuration data for the new user source
     * @param context the current gateway context
     * @return an extension of {@link UserSourceProfile} that corresponds to the configuration.
     * @throws Exception if an error occurred with this config.
     */
    public abstract UserSourceProfile createNewProfile(UserSourceProfileRecord rec, GatewayContext context) throws Exception;

}
