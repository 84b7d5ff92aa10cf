package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Optional;

/**
 * A {@link WebAuthSessionContext} describes the current context of a Web Auth User and their security level grants.
 */
public interface WebAuthSessionContext {
    /**
     * Empty when no login has been parsed or after logout or a settings reset.
     */
    Optional<AttributeSource> getAttributeSource();

    Optional<WebAuthUser> getUser();

    /**
     * Never null; it holds at least the default security zones level when no provider grants
     * apply.
     */
    ImmutableCollection<SecurityLevelConfig> getSecurityLevelGrants();
}
