/*
 * Defines how authenticated subjects are remembered under opaque string ids: creating one yields
 * the id, which is then used to fetch, list or delete, with a fixed expiry duration.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.gateway.auth.authn.Subject;

import java.time.Duration;
import java.util.Optional;

public interface RememberedSubjects {

    Duration getExpiry();

    Optional<? extends Subject> getSubject(String id);

    ImmutableCollection<? extends Subject> getSubjects();

    String createSubject(Subject subject);

    void deleteSubject(String id);

}
