/*
 * Groups legacy audit records under a group id and converts them together into one list bundle.
 * The constructor adds the first record, and more records go in through the list that getEntries
 * returns. upgrade calls each record's own upgrade and collects the results in entry order.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Wraps a group of individual audit records.
 *
 * @deprecated use {@link GroupableData}
 */
@Deprecated(since = "8.3.0")
public final class AuditProfileGroup implements DatasourceData, GroupableData {

    // uniquely identifies this version
    private static final long serialVersionUID = 6726843226613057072L;

    // Class path before and after the 8.3.0 repackaging
    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.audit.AuditProfileGroup",
        AuditProfileGroup.class.getName()
    );

    public static final String SIGNATURE = "Audit Profile Grouped Entries";

    private final String groupId;
    /**
     * Starts with the constructor's first entry. getEntries returns this same list, not a copy.
     */
    private final List<AuditProfileData> entries = new ArrayList<>();

    @SuppressWarnings("SameParameterValue")
    public AuditProfileGroup(String groupId, AuditProfileData firstEntry) {
        this.groupId = groupId;
        entries.add(firstEntry);
    }

    public String getGroupId() {
        return groupId;
    }

    public HistoryFlavor getFlavor() {
        return new HistoryFlavor("__datasourcedata__");
    }

    public String getSignature() {
        return SIGNATURE;
    }

    public int getDataCount() {
        // Counts records, not upgraded items, although each record upgrades to exactly one
        // PersistentData.
        return entries.size();
    }

    public @Nullable String getLoggerName() {
        return null;
    }

    public List<AuditProfileData> getEntries() {
        return entries;
    }

    /**
     * Unlike the alarm group, the key is always StorageKey.repeated(engineId), and audit records
     * have no profile name field. For example, three records yield a bundle of three items in
     * entry order, and a query item may sit beside a wrapped record.
     */
    @Override
    public PersistentDataBundle<?> upgrade(String engineId) {
        List<PersistentData> auditProfileData = entries.stream()
            .map(data -> data.upgrade(engineId))
            .toList();

        return PersistentDataBundle.ofList(
            StorageKey.repeated(engineId),
            auditProfileData
        );
    }
}
