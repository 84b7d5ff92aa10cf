/*
 * Turns a property set into a RemoteServiceSecurityConfig. It reads one default access level, with
 * QueryOnly passed as the fallback, and one override for each provider property, reversing the
 * naming that AbstractServiceDescriptorFactory gives those properties.
 */
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

public class RemoteSecurityConfigFactory implements SecuredEntity.ConfigFactory<RemoteServiceSecurityConfig> {
    @Override
    public RemoteServiceSecurityConfig create(PropertySet properties) {
        RemoteServiceSecurityConfig config = new RemoteServiceSecurityConfig();
        config.setDefaultAccess(properties.getNonNull(AbstractServiceDescriptorFactory.DEFAULT_ACCESS,
                RemoteServiceAccessLevel.QueryOnly));

        for (PropertyValue pv : properties) {
            if (pv.getProperty().getName().startsWith(AbstractServiceDescriptorFactory.PROVIDER_ACCESS_ID)) {
                // Strips the prefix to get the provider name, so "rprovaccess:North" sets provider
                // "North", which setAccess stores lowercased. A value that is not a
                // RemoteServiceAccessLevel throws ClassCastException.
                config.setAccess(pv.getProperty().getName().substring(AbstractServiceDescriptorFactory.PROVIDER_ACCESS_ID.length()),
                        (RemoteServiceAccessLevel) pv.getValue());
            }
        }

        return config;
    }
}
