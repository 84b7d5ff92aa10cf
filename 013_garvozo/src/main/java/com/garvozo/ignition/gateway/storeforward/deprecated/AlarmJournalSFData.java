/*
 * Carries one alarm journal event in the older store-and-forward serialized form and converts it
 * into the current form. The fixed getters report it as a single item of the shared datasource
 * flavor. upgrade rebuilds a DefaultJournalEvent from the record's event fields and wraps it in a
 * bundle keyed by engine id and profile name.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.gateway.alarming.journal.DefaultJournalEvent;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;

import java.util.EnumSet;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Represents a single AlarmJournalEvent we're storing into a remote datasource.
 *
 * @deprecated use {@link DefaultJournalEvent} in concert with {@link RemoteJournalEvent}
 */
@Deprecated(since = "8.3.0")
public record AlarmJournalSFData(
    String profileName,
    String tableName,
    String dataTableName,
    String source,
    String dispPath,
    String uuid,
    int priority,
    int eventType,
    int eventFlags,
    EventData data,
    EnumSet<EventPropertyType> storedProps
) implements DatasourceData {

    // Uniquely identify this version.
    private static final long serialVersionUID = 1L;

    // Class path before and after the 8.3.0 repackaging
    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.alarming.journal.DatabaseAlarmJournal$AlarmJournalSFData",
        AlarmJournalSFData.class.getName()
    );

    /**
     * The other legacy datasource records and groups in this package return this same flavor key.
     */
    public HistoryFlavor getFlavor() {
        return new HistoryFlavor("__datasourcedata__");
    }

    public String getSignature() {
        return "Alarm Journal Event";
    }

    /**
     * Always one because a record holds a single event; the group class reports its entry count
     * instead.
     */
    public int getDataCount() {
        return 1;
    }

    public @Nullable String getLoggerName() {
        return null;
    }

    /**
     * Only source, display path, uuid, event data, priority, type and flags move into the new
     * event, and tableName, dataTableName and storedProps are not used. The profile name goes only
     * into the storage key, so events from two profiles on one engine get different keys.
     */
    @Override
    public PersistentDataBundle<?> upgrade(String engineId) {
        DefaultJournalEvent journalEvent = DefaultJournalEvent.newBuilder()
            .source(source)
            .displayPath(dispPath)
            .uuid(uuid)
            .eventData(data)
            .priority(priority)
            .eventType(eventType)
            .eventFlags(eventFlags)
            .build();

        return PersistentDataBundle.of(
            StorageKey.of(engineId, profileName),
            journalEvent
        );
    }
}
