/*
 * Holds a tag path, an active-subscriptions flag and a start time in final fields set once by the
 * constructor, and compares, hashes and prints a query by all three.
 */
package com.garvozo.ignition.common.tags.config.model;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;
import java.util.Objects;

/**
 * Asks for the recorded {@link TagReference}s of a tag: all of them, or only the active
 * subscriptions, made at or after a point in time (epoch milliseconds; 0 for any time).
 */
public final class TagReferenceQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TagPath path;
    private final boolean activeSubscriptions;
    private final long activeSince;

    /**
     * No value is checked here; a null path is accepted, and equals and hashCode go through
     * Objects, so they still work with one.
     */
    public TagReferenceQuery(TagPath path, boolean activeSubscriptions, long activeSince) {
        this.path = path;
        this.activeSubscriptions = activeSubscriptions;
        this.activeSince = activeSince;
    }

    public TagPath getPath() {
        return path;
    }

    public boolean getActiveSubscriptions() {
        return activeSubscriptions;
    }

    public long getActiveSince() {
        return activeSince;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TagReferenceQuery other)) {
            return false;
        }
        // The two primitive fields are compared first, so the path's own equals runs only when the
        // flag and the time already match.
        return activeSubscriptions == other.activeSubscriptions
            && activeSince == other.activeSince
            && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal queries always give equal
        // hash codes.
        return Objects.hash(path, activeSubscriptions, activeSince);
    }

    @Override
    public String toString() {
        return "TagReferenceQuery(path=" + path + ", activeSubscriptions=" + activeSubscriptions
            + ", activeSince=" + activeSince + ")";
    }
}
