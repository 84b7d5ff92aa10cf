package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRulesConfig;
import com.garvozo.ignition.gateway.auth.user.grants.UserGrantsConfig;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;

import java.util.Optional;

/**
 * An {@link IdentityProviderType} base class.
 */
public abstract class AbstractIdentityProviderType<S> extends AbstractExtensionPoint<S>
    implements IdentityProviderType<S> {

    /**
     * The defaults are shared by every default profile this type builds, so they must not be
     * changed in place.
     */
    private static final UserGrantsConfig DEFAULT_USER_GRANTS_CONFIG = new UserGrantsConfig();
    private static final SecurityLevelRulesConfig DEFAULT_SECURITY_LEVEL_RULES_CONFIG =
        new SecurityLevelRulesConfig();

    /**
     * Constructor.
     * @param typeId         the unique identifier for the identity provider type
     * @param nameKey        the message bundle key for the identity provider type
     * @param descriptionKey the message bundle key for the identity provider type description
     */
    protected AbstractIdentityProviderType(
        String typeId,
        String nameKey,
        String descriptionKey
    ) {
        super(typeId, nameKey, descriptionKey);
    }

    /**
     * @return the default user attribute mapper configuration
     */
    protected abstract UserAttributeMapperConfig defaultUserAttributeMapperConfig();

    @Override
    public Optional<IdentityProviderConfig> defaultProfile() {
        // Only the attribute mapper is type-specific; grants and rules use the shared empty
        // defaults.
        UserAttributeMapperConfig defaultUserAttributeMapperConfig = defaultUserAttributeMapperConfig();

        IdentityProviderConfig defaultProfile = IdentityProviderConfig
            .builder()
            .setType(typeId)
            .setUserAttributeMapper(defaultUserAttributeMapperConfig)
            .setUserGrants(DEFAULT_USER_GRANTS_CONFIG)
            .setSecurityLevelRules(DEFAULT_SECURITY_LEVEL_RULES_CONFIG)
            .build();

        // Every type built on this class offers a default profile, so the result is never empty
        // here.
        return Optional.of(defaultProfile);
    }

    @Override
    public abstract AbstractIdentityProvider create(IdentityProviderContext context)
        throws IdentityProviderTypeException;
}
