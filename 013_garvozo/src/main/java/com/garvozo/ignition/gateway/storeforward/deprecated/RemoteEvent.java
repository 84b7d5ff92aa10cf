package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.gateway.alarming.journal.RemoteJournalEvent;

import java.io.Serializable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * An alarm event sent to the journal of a remote gateway, in the serialized form peers before
 * version 2 of the journal storage intent exchange.
 *
 * @deprecated use {@link RemoteJournalEvent}.
 */
@Deprecated(since = "8.3.0")
public class RemoteEvent implements Serializable {

    /**
     * Java serialization compares this value when reading. Changing it makes events already
     * written in this form unreadable.
     */
    private static final long serialVersionUID = 1L;

    // Class path before and after the 8.3.0 repackaging
    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.alarming.journal.remote.RemoteEvent",
        RemoteEvent.class.getName()
    );

    /**
     * These fields are the serialized form. Renaming, removing or retyping one breaks reading
     * events written before the change.
     */
    private final String target;
    private final String source;
    private final String dispPath;
    private final String uuid;
    private final int priority;
    private final int eventType;
    private final int eventFlags;
    private final EventData data;

    public RemoteEvent(String target, String source, String dispPath, String uuid, int priority,
                       int eventType, int eventFlags, EventData data) {
        this.target = target;
        this.source = source;
        this.dispPath = dispPath;
        this.uuid = uuid;
        this.priority = priority;
        this.eventType = eventType;
        this.eventFlags = eventFlags;
        this.data = data;
    }

    /**
     * The name of the journal on the remote gateway.
     */
    public String getTarget() {
        return target;
    }

    public String getSource() {
        return source;
    }

    public String getDisplayPath() {
        return dispPath;
    }

    public String getUuid() {
        return uuid;
    }

    public int getPriority() {
        return priority;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventFlags() {
        return eventFlags;
    }

    public EventData getData() {
        return data;
    }

    /**
     * The journal event this legacy event stands for.
     *
     * @param engineId the store and forward engine the event is stored through
     */
    public RemoteJournalEvent upgrade(String engineId) {
        // Each field maps one to one onto the builder, and upgraded events always have
        // useUnfiltered set to false.
        return RemoteJournalEvent.newBuilder()
            .source(getSource())
            .displayPath(getDisplayPath())
            .uuid(getUuid())
            .priority(getPriority())
            .eventType(getEventType())
            .eventFlags(getEventFlags())
            .eventData(getData())
            .targetJournal(getTarget())
            .useUnfiltered(false)
            .build();
    }

    @Override
    public String toString() {
        // Priority, type, flags and data are left out.
        return "RemoteEvent[target=%s, source=%s, uuid=%s]".formatted(target, source, uuid);
    }
}
