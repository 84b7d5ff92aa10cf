/*
 * Serializable snapshot of alarm event ids paired with the last operation id.
 */
package com.garvozo.ignition.alarming.distributed.common;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AlarmEventManifest implements Serializable {
    UUID[] events;
    long lastOpId;

    public AlarmEventManifest(UUID[] events, long lastOpId) {
        this.events = events;
        this.lastOpId = lastOpId;
    }

    public UUID[] getEvents() {
        return events;
    }

    public long getLastOpId() {
        return lastOpId;
    }

    public Set<UUID> getEventsAsSet() {
        // A null array gives an empty mutable set, and duplicate ids in the array collapse to one
        // entry.
        return events == null ? new HashSet<>() : Sets.newHashSet(events);
    }
}
