package com.garvozo.ignition.gateway.auth.web.session;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Encapsulates the session resources provided by a web authentication session.
 */
public interface WebAuthSessionContext {
    /**
     * Returns the active attribute source, if present.
     *
     * @return the attribute source
     */
    @Nonnull
    Optional<AttributeSource> getAttributeSource();

    /**
     * Returns the user identified by the session, if present.
     *
     * @return the mapped user
     */
    @Nonnull
    Optional<WebAuthUser> getUser();

    /**
     * Returns a copy of the security level configurations enabled for this session.
     *
     * @return an enumeration of the security level configurations enabled for this session
     */
    @Nonnull
    ImmutableCollection<SecurityLevelConfig> getSecurityLevelGrants();
}
