package com.garvozo.ignition.gateway.auth.security.level;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Optional;

/**
 * A context that provides information relevant to evaluating matching {@link SecurityLevelConfig}s.
 */
public interface SecurityLevelEvaluationContext
{
    /**
     * Gets the {@link SecurityZoneResource} names.
     * @return the {@link SecurityZoneResource} names
     */
    ImmutableCollection<String> getSecurityZones();

    /**
     * Gets the {@link AttributeSource}.
     * @return the {@link AttributeSource}
     */
    Optional<AttributeSource> getAttributeSource();

    /**
     * Gets the {@link WebAuthUser}.
     * @return the {@link WebAuthUser}
     */
    Optional<WebAuthUser> getUser();
}
