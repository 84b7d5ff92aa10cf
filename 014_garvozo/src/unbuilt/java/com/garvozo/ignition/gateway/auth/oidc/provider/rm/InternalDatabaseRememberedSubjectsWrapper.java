/*
 * Adapts the provider-scoped database store to the RememberedSubjects interface by fixing one
 * identity provider name and one expiry duration. Each method forwards to the store with that
 * name, and createSubject turns the duration into an absolute expiry taken from the injected
 * clock.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.gateway.auth.authn.Subject;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public class InternalDatabaseRememberedSubjectsWrapper implements RememberedSubjects {

    private final String idpName;
    private final Clock clock;
    private final Duration expiry;

    private final InternalDatabaseRememberedSubjects internalDbRememberedSubjects;

    public InternalDatabaseRememberedSubjectsWrapper(String idpName, Clock clock, Duration expiry, InternalDatabaseRememberedSubjects internalDbRememberedSubjects) {
        this.idpName = idpName;
        this.clock = clock;
        this.expiry = expiry;
        this.internalDbRememberedSubjects = internalDbRememberedSubjects;
    }

    @Override
    public Duration getExpiry() {
        return expiry;
    }

    @Override
    public Optional<? extends Subject> getSubject(String id) {
        return internalDbRememberedSubjects.getSubject(idpName, id);
    }

    @Override
    public ImmutableCollection<? extends Subject> getSubjects() {
        return internalDbRememberedSubjects.getSubjects(idpName);
    }

    @Override
    public String createSubject(Subject subject) {
        // For example, a clock at 1,000,000 epoch ms and an expiry of PT30M (1,800,000 ms) store
        // EXP as 2,800,000; the expiry is fixed at creation and no method here or in the store
        // extends it.
        Instant now = Instant.now(clock);
        Instant exp = now.plus(expiry);
        return internalDbRememberedSubjects.createSubject(idpName, subject, exp);
    }

    @Override
    public void deleteSubject(String id) {
        internalDbRememberedSubjects.deleteSubject(idpName, id);
    }

}
