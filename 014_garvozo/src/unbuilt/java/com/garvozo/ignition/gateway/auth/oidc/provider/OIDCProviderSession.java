/*
 * Defines a per-login session: an ID, an optional authenticated subject, its pending
 * authentication challenges, and a way to end it.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges;
import com.garvozo.ignition.gateway.auth.authn.Subject;

import java.util.Optional;

public interface OIDCProviderSession {
    String getId();

    Optional<Subject> getSubject();

    void setSubject(Subject subject);

    PendingAuthenticationChallenges getPendingAuthenticationChallenges();

    void invalidate();
}
