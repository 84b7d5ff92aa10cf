package com.garvozo.ignition.gateway.auth.security.level.policy;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Inputs a security level policy sees when it is evaluated; the user and the IdP identity can each
 * be absent on their own.
 */
public interface SecurityLevelPolicyEvaluationContext {

    /**
     * The set of active security zones at policy evaluation time.
     */
    @Nonnull
    ImmutableCollection<String> getSecurityZones();

    /**
     * The attributes associated with the IdP identity of the current user, if present.
     */
    @Nonnull
    Optional<AttributeSource> getIdpAttributeSource();

    /**
     * The Ignition user, if present.
     */
    @Nonnull
    Optional<WebAuthUser> getUser();

}
