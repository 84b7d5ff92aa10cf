/*
 * Keeps remembered subjects in a Guava cache keyed by random ids, with nothing written to disk.
 * createSubject draws a fresh id, stores the subject and hands the id back, and getSubject,
 * getSubjects and deleteSubject then read, list or drop entries by that id. The cache evicts each
 * entry once the configured minutes have passed since it was written.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.gateway.auth.authn.Subject;

import java.time.Duration;
import java.util.Base64;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class InMemoryRememberedSubjects implements RememberedSubjects {

    private final Random random;
    private final Duration expiry;
    private final Cache<String, Subject> cache;

    /**
     * The expiry is in minutes and feeds both getExpiry and the cache's write expiry, so a value
     * of 30 reports PT30M and drops each entry 30 minutes after its put.
     */
    public InMemoryRememberedSubjects(Random random, long expiry) {
        this.random = random;
        this.expiry = Duration.ofMinutes(expiry);
        this.cache = CacheBuilder.newBuilder()
            .expireAfterWrite(expiry, TimeUnit.MINUTES)
            .build();
    }

    @Override
    public Duration getExpiry() {
        return expiry;
    }

    @Override
    public Optional<? extends Subject> getSubject(String id) {
        // An unknown or expired id makes getIfPresent return null, which map turns into an empty
        // Optional.
        return Optional.of(id)
            .map(cache::getIfPresent);
    }

    @Override
    public ImmutableCollection<? extends Subject> getSubjects() {
        return cache.asMap()
            .values()
            .stream()
            .collect(ImmutableList.toImmutableList());
    }

    private String generateId() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 random bytes encode to a 43-character URL-safe string without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public String createSubject(Subject subject) {
        String id = generateId();
        cache.put(id, subject);
        return id;
    }

    @Override
    public void deleteSubject(String id) {
        cache.asMap().remove(id);
    }

}
