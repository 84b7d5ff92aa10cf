/*
 * Defines a store of provider sessions: lookup by ID, a snapshot of all sessions, and creation of
 * a new session.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.collect.ImmutableCollection;

import java.util.Optional;

public interface OIDCProviderSessions {
    Optional<? extends OIDCProviderSession> get(String id);

    ImmutableCollection<? extends OIDCProviderSession> get();

    OIDCProviderSession create();
}
