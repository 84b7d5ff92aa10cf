/*
 * Marks a legacy remote alarm event whose data is meant to bypass external filters, and converts
 * it to the current remote journal event. getData wraps the parent's event data in
 * UnfilteredEventData. upgrade copies the parent's fields and target into a RemoteJournalEvent
 * builder and sets the unfiltered flag.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.UnfilteredEventData;
import com.garvozo.ignition.gateway.alarming.journal.RemoteJournalEvent;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Like RemoteEvent, but will ignore external filters.
 *
 * @deprecated use {@link RemoteJournalEvent} and mark it as unfiltered.
 */
@Deprecated(since = "8.3.0")
public final class UnfilteredEvent extends RemoteEvent {

    private static final long serialVersionUID = -346349392241067868L;

    // Class path before and after the 8.3.0 repackaging
    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.alarming.journal.remote.UnfilteredEvent",
        UnfilteredEvent.class.getName()
    );

    public UnfilteredEvent(String target, String source, String dispPath, String uuid, int priority,
                           int eventType, int eventFlags, EventData data) {
        super(target, source, dispPath, uuid, priority, eventType, eventFlags, data);
    }

    @Override
    public EventData getData() {
        // Builds a new wrapper on each call around the original data and its timestamp. It calls
        // getTimestamp on the parent data, so that data must not be null.
        EventData originalData = super.getData();
        return new UnfilteredEventData(originalData.getTimestamp(), originalData);
    }

    @Override
    public RemoteJournalEvent upgrade(String engineId) {
        // Uses getData, so the new event carries the wrapped form, and the target journal comes
        // from the parent's target.
        return RemoteJournalEvent.newBuilder()
            .source(getSource())
            .displayPath(getDisplayPath())
            .uuid(getUuid())
            .priority(getPriority())
            .eventType(getEventType())
            .eventFlags(getEventFlags())
            .eventData(getData())
            .targetJournal(getTarget())
            .useUnfiltered(true)
            .build();
    }
}
