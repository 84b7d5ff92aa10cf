/*
 * Builds a SecretProviderSecurityConfig from a property set. The default access mode is read
 * first, then each property whose name carries the provider-access prefix becomes a per-provider
 * entry.
 */
package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.secrets.SecretProviderSecurityConfig.SecretProviderAccessMode;

public class SecretProviderSecurityConfigFactory implements SecuredEntity.ConfigFactory<SecretProviderSecurityConfig> {

    @Override
    public SecretProviderSecurityConfig create(PropertySet properties) {
        SecretProviderSecurityConfig config = new SecretProviderSecurityConfig();
        // Falls back to Deny when the default-access property has no value.
        config.setDefaultAccess(
            properties.getNonNull(
                SecretProviderSecurityDescFactory.DEFAULT_ACCESS,
                SecretProviderAccessMode.Deny
            )
        );
        for (PropertyValue pv : properties) {
            // The prefix is stripped to get the provider name, so 'provaccess:Vault' stores its
            // mode under 'vault'. The value is cast to the enum, so a value of another type throws
            // ClassCastException.
            if (pv.getProperty().getName().startsWith(SecretProviderSecurityDescFactory.PROVIDER_ACCESS_ID)) {
                config.setAccess(
                    pv.getProperty().getName().substring(SecretProviderSecurityDescFactory.PROVIDER_ACCESS_ID.length()),
                    (SecretProviderAccessMode) pv.getValue()
                );
            }
        }
        return config;
    }
}
