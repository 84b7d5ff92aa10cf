/*
 * Holds a single provider session: a fixed ID, the subject in an AtomicReference, and its own
 * pending-challenge tracker tied to the session's lifecycle. Startup starts the challenge tracker,
 * and shutdown clears the subject and shuts the tracker down. Invalidation does not tear the
 * session down directly. It runs a callback supplied by the owning store, which removes the entry,
 * and the store's removal listener then shuts the session down.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges;
import com.garvozo.ignition.gateway.auth.authn.Subject;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

class OIDCProviderSessionImpl extends AbstractLifecycle implements OIDCProviderSession {
    private final String id;
    private final Runnable invalidate;
    private final AtomicReference<Subject> subject;
    private final PendingAuthenticationChallenges pendingAuthenticationChallenges;

    OIDCProviderSessionImpl(String id, Runnable invalidate) {
        this.id = id;
        this.invalidate = invalidate;
        subject = new AtomicReference<>();
        pendingAuthenticationChallenges = new PendingAuthenticationChallenges();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Optional<Subject> getSubject() {
        // The result is empty when no subject has been set or after shutdown has cleared it.
        return Optional.of(subject).map(AtomicReference::get);
    }

    @Override
    public void setSubject(Subject subject) {
        // Preconditions throws IllegalArgumentException when isRunning() is false.
        Preconditions.checkArgument(isRunning(), "session is invalid");
        this.subject.set(subject);
    }

    @Override
    public PendingAuthenticationChallenges getPendingAuthenticationChallenges() {
        return pendingAuthenticationChallenges;
    }

    @Override
    public void invalidate() {
        Preconditions.checkArgument(isRunning(), "session is invalid");
        // The callback removes this session from its store, and removal in turn shuts the session
        // down.
        invalidate.run();
    }

    @Override
    protected void onStartup() {
        pendingAuthenticationChallenges.startup();
    }

    @Override
    protected void onShutdown() {
        subject.set(null);
        pendingAuthenticationChallenges.shutdown();
    }
}
