/*
 * Records that a path was shelved: who shelved it, when, and the expiry instant in epoch
 * milliseconds. It also keeps a hit counter that callers raise through incrementHitCount.
 */
package com.garvozo.ignition.common.alarming.evaluation;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/** Data structure representing a shelved {@link Path} */
public class ShelvedPath implements Serializable {

    private static final long serialVersionUID = -7126742375312057782L;

    /**
     * An AtomicInteger, so increments from several threads at once are not lost.
     */
    private final AtomicInteger hitCount = new AtomicInteger(0);
    private final Date shelveTime;
    private final Path path;
    private final QualifiedPath user;
    private final long expiration;

    public ShelvedPath(Path path, QualifiedPath user, long expiration) {
        this.path = path;
        this.user = user;
        this.expiration = expiration;
        // The short constructor stamps the current time; the one below takes the shelve time as
        // given.
        this.shelveTime = new Date();
    }

    public ShelvedPath(Path path, QualifiedPath user, long expiration, Date shelveTime) {
        this.path = path;
        this.user = user;
        this.expiration = expiration;
        this.shelveTime = shelveTime;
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

    public Date getExpiration() {
        // Builds a fresh Date from the stored milliseconds on each call.
        return new Date(expiration);
    }

    public int getHitCount() {
        return hitCount.get();
    }

    public void incrementHitCount() {
        hitCount.incrementAndGet();
    }

    public boolean isExpired() {
        long ct = System.currentTimeMillis();
        // The comparison is strictly greater: with an expiration of 1000, the path is still
        // shelved at 1000 ms and expired at 1001.
        return ct > expiration;
    }

    @Override
    public String toString() {
        return String.format("{%s, %s/%s, expiration: %s, hit count: %s}", path, user, shelveTime, getExpiration(), hitCount.get());
    }
}
