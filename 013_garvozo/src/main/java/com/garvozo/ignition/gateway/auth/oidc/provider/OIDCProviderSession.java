/*
 * Session for one provider that holds the optional authenticated subject and the authentication
 * challenges still pending for it.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges;
import com.garvozo.ignition.gateway.auth.authn.Subject;
import com.garvozo.ignition.gateway.auth.session.Session;

import java.util.Optional;

public interface OIDCProviderSession extends Session {

    Optional<Subject> getSubject();

    void setSubject(Subject subject);

    PendingAuthenticationChallenges getPendingAuthenticationChallenges();

}
