/*
 * Records one shelved path: the user who shelved it, when it was shelved, when the shelf lapses,
 * and how many times it has been hit. The expiration is held as epoch milliseconds and compared
 * with the system clock on each isExpired call, so expiry needs no timer. The hit counter is
 * atomic, so increments from different threads are not lost.
 */
package com.garvozo.ignition.common.alarming.evaluation;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class ShelvedPath implements Serializable {
    
    private final AtomicInteger hitCount = new AtomicInteger(0);

    private final Date shelveTime;
    private final Path path;
    private final QualifiedPath user;
    private final long expiration;

    public ShelvedPath(Path path, QualifiedPath user, long expiration) {
        this.path = path;
        this.user = user;
        this.expiration = expiration;
        // The shelve time comes from the clock here, while the other constructor takes it as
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

    /**
     * Wraps the stored milliseconds in a new Date on each call.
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

    public boolean isExpired() {
        // The comparison is strict, so at exactly the expiration millisecond the path still counts
        // as shelved.
        long ct = System.currentTimeMillis();
        return ct > expiration;
    }

    @Override
    public String toString() {
        return String.format("{%s, %s/%s, expiration: %s, hit count: %s}", path, user, shelveTime, getExpiration(), hitCount.get());
    }
}
