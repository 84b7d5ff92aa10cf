/*
 * Collects several legacy alarm journal records under one group id and turns them into a single
 * list bundle. The constructor seeds the list with a first entry, and getEntries returns that same
 * list, so callers can add to it directly. upgrade converts each entry on its own, flattens the
 * resulting bundles into one list, and reuses the first bundle's storage key.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A group of AlarmJournalSFData
 *
 * @deprecated use {@link GroupableData}
 */
@Deprecated(since = "8.3.0")
public final class AlarmJournalSFGroup implements GroupableData, DatasourceData {

    private static final long serialVersionUID = 7377408075169149765L;

    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.alarming.journal.DatabaseAlarmJournal$AlarmJournalSFGroup",
        AlarmJournalSFGroup.class.getName()
    );

    public static final String SIGNATURE = "Alarm Journal Grouped Entries";
    private final String groupId;
    /**
     * Starts with the constructor's first entry. getEntries hands out this list itself, not a
     * copy.
     */
    private final List<AlarmJournalSFData> entries = new ArrayList<>();

    public AlarmJournalSFGroup(String groupId, AlarmJournalSFData firstEntry) {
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
        // Reads the size while holding a lock on the list object itself.
        synchronized (entries) {
            return entries.size();
        }
    }

    public String getLoggerName() {
        return null;
    }

    public List<AlarmJournalSFData> getEntries() {
        return entries;
    }

    @Override
    public PersistentDataBundle<?> upgrade(String engineId) {
        // If no entries yield any data, the key falls back to StorageKey.repeated(engineId).
        // Otherwise the first bundle's key covers every item. For example, entries for profiles A
        // and then B produce one bundle keyed by engine id and profile A.
        List<? extends PersistentDataBundle<?>> dataBundles = entries.stream()
            .map(data -> data.upgrade(engineId))
            .toList();
        List<? extends PersistentData> alarmJournalData = dataBundles.stream()
            .map(PersistentDataBundle::data)
            .flatMap(Collection::stream)
            .toList();

        return PersistentDataBundle.ofList(
            alarmJournalData.isEmpty() ? StorageKey.repeated(engineId) : dataBundles.get(0).storageKey(),
            alarmJournalData
        );
    }
}
