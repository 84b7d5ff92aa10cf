package com.garvozo.ignition.common.alarming.evaluation;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A shelved path, with the user who shelved it, when it was shelved, and when the shelving expires.
 */
public class ShelvedPath implements Serializable {
    private final Path path;
    private final QualifiedPath user;
    /**
     * Atomic so hits may be counted from several threads without locking.
     */
    private final AtomicInteger hitCount = new AtomicInteger(0);
    /**
     * Shelve time is fixed when the object is built, not taken as a parameter.
     */
    private final Date shelveTime = new Date();
    // expiration time in epoch milliseconds
    private final long expiration;


    public ShelvedPath(Path path, QualifiedPath user, long expiration) {
        this.path = path;
        this.user = user;
        this.expiration = expiration;
    }

    public Path getPath() {
        return path;
    }
    public QualifiedPath getUser() {
        return user;
    }

    public Date getShelveTime() {
        return shelveTime;
    }

    /**
     * A new Date is built on every call, so callers cannot change the stored expiration.
     */
    public Date getExpiration() {
        return new Date(expiration);
    }
    public int getHitCount() {
        return hitCount.get();
    }

    public void incrementHitCount() {
        hitCount.incrementAndGet();
    }

    /**
     * @return true when the expiration time has passed.
     */
    public boolean isExpired() {
        // Strictly greater, so a path is still shelved at the exact expiration millisecond.
        return System.currentTimeMillis() > expiration;
    }

    @Override
    public String toString() {
        return String.format("{%s, %s/%s, expiration: %s, hit count: %s}", path, user, shelveTime, getExpiration(), hitCount.get());
    }
}
