/*
 * Turns a stored property set into a TagProviderSecurityConfig, reading the three fixed settings
 * with fallbacks and then one access mode per provider-prefixed property.
 */
package com.garvozo.ignition.gateway.sqltags.distributed.server;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;

public class TagProviderSecurityConfigFactory implements SecuredEntity.ConfigFactory<TagProviderSecurityConfig> {

    @Override
    public TagProviderSecurityConfig create(PropertySet properties) {
        TagProviderSecurityConfig config = new TagProviderSecurityConfig();
        // Boolean.TRUE.equals makes a null or absent value count as false.
        config.setTrustRemoteSecurityLevels(Boolean.TRUE.equals(properties.getOrDefault(TagProviderSecurityDescFactory.TRUST_REMOTE_SECURITY_LEVELS)));

        config.setImpersonationRole(properties.getNonNull(TagProviderSecurityDescFactory.IMPERSONATION_ROLE, ""));
        config.setDefaultAccess(properties.getNonNull(TagProviderSecurityDescFactory.DEFAULT_ACCESS, TagAccessMode.ReadOnly));

        // Every property is scanned, so each one named with the prefix becomes a per-provider
        // entry.
        for (PropertyValue pv : properties) {
            if ( pv.getProperty().getName().startsWith(TagProviderSecurityDescFactory.PROVIDER_ACCESS_ID)) {
                // Stripping the prefix leaves the provider name, e.g. "provaccess:default" gives
                // "default"; the value is cast on the assumption that it holds a TagAccessMode.
                config.setAccess(pv.getProperty().getName().substring(TagProviderSecurityDescFactory.PROVIDER_ACCESS_ID.length()),
                       (TagAccessMode)pv.getValue());
            }
        }

        return config;
    }
}
