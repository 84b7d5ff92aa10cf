/*
 * Gateway-side contract for managing user sources. Besides the UserSourceExtensionPoint kinds it
 * inherits from ExtensionPointManager, it looks up running profiles by name and keeps registries
 * of extra user properties and contact types. Each registry can be added to, removed from,
 * searched by key or id, and listed as a set. It also exposes the handler for stored profile
 * configs.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointManager;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Set;

public interface UserSourceManager extends ExtensionPointManager<UserSourceExtensionPoint<?>> {
    GatewayContext getGatewayContext();

    UserSourceProfile getProfile(String name);

    void registerUserProperties(ConfigurationProperty<?>... newProps);

    void unregisterUserProperties(ConfigurationProperty<?>... props);

    Set<ConfigurationProperty<?>> getRegisteredUserProperties();

    Property<?> findUserProperty(String key);

    void registerContactType(ContactType contactType);

    void unregisterContactType(ContactType contactType);

    ContactType findContactType(String id);

    Set<ContactType> getRegisteredContactTypes();

    NamedResourceHandler<ExtensionPointConfig<UserSourceProfileConfig, ?>> getUserProfileHandler();

    /**
     * Marked for removal, so new code should not start calling it.
     */
    @Deprecated(since = "8.3.5", forRemoval = true)
    void clearProfileUserCache(String name);
}
