/*
 * Session that keeps its subject in an AtomicReference and its pending challenges in its own
 * PendingAuthenticationChallenges. The base session lifecycle calls onStartup and onShutdown to
 * start and stop those challenges.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges;
import com.garvozo.ignition.gateway.auth.authn.Subject;
import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSession;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public class OIDCProviderSessionImpl extends AbstractDefaultSession<OIDCProviderSessionManagerImpl> implements OIDCProviderSession {

    private final AtomicReference<Subject> subject = new AtomicReference<>();
    private final PendingAuthenticationChallenges pendingAuthenticationChallenges = new PendingAuthenticationChallenges();

    // package private constructor
    OIDCProviderSessionImpl(OIDCProviderSessionManagerImpl sessionManager, String id) {
        super(sessionManager, id);
    }

    @Override
    public Optional<Subject> getSubject() {
        // Empty when no subject has been set, or after shutdown has cleared it.
        return Optional.of(subject).map(AtomicReference::get);
    }

    @Override
    public void setSubject(Subject subject) {
        // Setting a subject on an invalid session throws IllegalStateException; passing null on a
        // valid session clears the subject.
        if (isValid()) {
            this.subject.set(subject);
        } else {
            throw new IllegalStateException("session is invalid");
        }
    }

    @Override
    public PendingAuthenticationChallenges getPendingAuthenticationChallenges() {
        return pendingAuthenticationChallenges;
    }

    @Override
    protected void onStartup() {
        this.pendingAuthenticationChallenges.startup();
    }

    @Override
    protected void onShutdown() {
        // Clearing the subject first means getSubject returns empty once the session has shut
        // down.
        this.subject.set(null);
        this.pendingAuthenticationChallenges.shutdown();
    }
}
