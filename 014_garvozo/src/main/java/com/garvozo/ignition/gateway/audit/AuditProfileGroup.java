/*
 * Batches audit profile entries into one history-queue item. A group starts with one entry,
 * groupData appends another group's entries to it, and storeToConnection writes each entry in
 * turn. The entries list is guarded by its own monitor.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.history.DatasourceData;
import com.garvozo.ignition.gateway.history.GroupableData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to group multiple Audit Profile data entries into a single data entry in the history queue.
 */
public class AuditProfileGroup implements DatasourceData, GroupableData {
    public static final String SIGNATURE = "Audit Profile Grouped Entries";

    private final String groupId;
    /**
     * Never empty, because the constructor adds the first entry and nothing removes entries.
     */
    private final List<AuditProfileData> entries = new ArrayList<>();

    public AuditProfileGroup(String groupId, AuditProfileData firstEntry) {
        this.groupId = groupId;
        entries.add(firstEntry);
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public GroupableData groupData(GroupableData other) {
        // Only another AuditProfileGroup can be merged; anything else is rejected, with its simple
        // class name in the message.
        if (!(other instanceof AuditProfileGroup)) {
            throw new IllegalArgumentException(
                String.format("The provided data is of invalid type '%s'. " +
                "It cannot be grouped to this data.", other.getClass().getSimpleName()));
        }

        synchronized (entries) {
            // Copies the other group's entries onto the end of this list; the other group is left
            // unchanged, and this same instance is returned as the merged result.
            entries.addAll(((AuditProfileGroup) other).getEntries());
        }
        return this;
    }

    @Override
    public HistoryFlavor getFlavor() {
        return FLAVOR;
    }

    @Override
    public String getSignature() {
        return SIGNATURE;
    }

    @Override
    public int getDataCount() {
        synchronized (entries) {
            return entries.size();
        }
    }

    @Override
    public String getLoggerName() {
        return null;
    }

    /**
     * Snapshot taken under the lock, so callers can iterate it while other threads keep adding
     * entries.
     */
    List<AuditProfileData> getEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    @Override
    public void storeToConnection(SRConnection conn) throws Exception {
        // Work on a copy so the entries aren't locked while storing.
        List<AuditProfileData> copy = getEntries();
        // Stores entries in insertion order; if one throws, the rest are not stored and the
        // exception propagates.
        for (AuditProfileData entry : copy) {
            entry.storeToConnection(conn);
        }
    }
}
