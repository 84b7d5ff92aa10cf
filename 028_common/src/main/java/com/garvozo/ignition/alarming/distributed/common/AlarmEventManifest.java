package com.garvozo.ignition.alarming.distributed.common;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Lists all known active remote alarm events as well as the last operation id from the client side cache.  This
 * can be used to hydrate the client-side cache if events no longer exist on the source.
 */
public class AlarmEventManifest implements Serializable {

    /**
     * May be null, meaning the sender supplied no event list rather than an empty one.
     */
    UUID[] events;
    long lastOpId;

    public AlarmEventManifest(@Nullable UUID[] events, long lastOpId) {
        this.events = events;
        this.lastOpId = lastOpId;
    }

    public UUID[] getEvents() {
        return events;
    }

    public long getLastOpId() {
        return lastOpId;
    }

    /**
     * Easy conversion from the internal UUID[] to a Set of UUID values.  Returns an empty set if
     * the underlying UUID[] is null.
     * @return set of UUID values.
     */
    public Set<UUID> getEventsAsSet() {
        // A null array becomes an empty set, so callers can diff against it without a null check.
        // Duplicate ids in the array collapse to one entry.
        return events == null ? new HashSet<>() : Sets.newHashSet(events);
    }
}
