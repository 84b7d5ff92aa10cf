/*
 * Holds one legacy edge alarm journal event and converts it to the current journal event. Its
 * fields and upgrade mirror AlarmJournalSFData, with two differences: stored properties are a
 * plain Set, and upgrade is declared to return PersistentData. upgrade still returns a bundle
 * keyed by engine id and profile name.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.gateway.alarming.journal.DefaultJournalEvent;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;

import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Same as AlarmJournalSFData, kept as a distinct type for edge journals.
 *
 * @deprecated use {@link RemoteJournalEvent}
 */
@Deprecated(since = "8.3.0")
public record EdgeAlarmJournalData(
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
    Set<EventPropertyType> storedProps
) implements DatasourceData {

    /**
     * Fixed at 1 so serialized edge events keep deserializing into this record.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The old name points to a class nested in the local journal; the pair lets stored data
     * resolve to this record.
     */
    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.alarming.journal.LocalAlarmJournal$EdgeAlarmJournalData",
        EdgeAlarmJournalData.class.getName()
    );

    public HistoryFlavor getFlavor() {
        return new HistoryFlavor("__datasourcedata__");
    }

    public String getSignature() {
        return "Alarm Journal Event";
    }

    public int getDataCount() {
        return 1;
    }

    public String getLoggerName() {
        return null;
    }

    /**
     * tableName, dataTableName and storedProps are not carried into the new event, and the profile
     * name appears only in the storage key.
     */
    @Override
    public PersistentData upgrade(String engineId) {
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
