package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;

import java.util.UUID;

import org.jspecify.annotations.NonNull;

/**
 * Base journal that turns alarm and system events into journal events and hands them to
 * storeJournalEvent.
 */
public abstract class AbstractAlarmJournal implements AlarmJournal {

    /**
     * Handles storing an alarm event to the data source for this journal. The event will be transformed into a
     * {@link AlarmJournalEvent} and then stored via {@link #storeJournalEvent(AlarmJournalEvent)}.
     *
     * @param alarmEvent      the alarm event to store.
     * @param transition      the state transition that resolved the event being stored.
     */
    @Override
    public void storeAlarmEvent(@NonNull AlarmEvent alarmEvent, AlarmStateTransition transition) {
        EventData data = AlarmJournalUtils.getEventData(alarmEvent, transition);
        // No event data for this transition means nothing is journaled.
        if (data == null)
            return;

        if (matchesFilter(alarmEvent)) {
            int flags = AlarmJournalUtils.buildFlagsForEvent(data, alarmEvent, 0);
            // An event that is already acked but is being stored for a different transition gets
            // flag 8. A system ack adds flag 4 on top.
            if (transition != AlarmStateTransition.Ack && alarmEvent.isAcked()) {
                flags |= 8;
                // system acks get an additional flag
                if (alarmEvent.getNonNull(CommonAlarmProperties.SystemAck, false))
                    flags |= 4;
            }

            DefaultJournalEvent journalEvent = DefaultJournalEvent.newBuilder()
                .source(alarmEvent.getSource().toString())
                .displayPath(alarmEvent.getDisplayPath() == null ? null : alarmEvent.getDisplayPath().toString())
                .uuid(alarmEvent.getId().toString())
                .priority(alarmEvent.getPriority().getIntValue())
                .eventType(transition.getIntValue())
                .eventFlags(flags)
                .eventData(data)
                .build();

            storeJournalEvent(journalEvent);
        }
    }

    @Override
    public void storeSystemEvent(QualifiedPath eventSource, EventData data) {
        // System events have no alarm identity, so each one gets a fresh random UUID, an empty
        // display path, and fixed priority and type.
        DefaultJournalEvent journalEvent = DefaultJournalEvent.newBuilder()
            .source(eventSource.toString())
            .displayPath("")
            .uuid(UUID.randomUUID().toString())
            .priority(1)
            .eventType(0)
            .eventFlags(AlarmJournalUtils.buildFlagsForEvent(data, null, 1))
            .eventData(data)
            .build();

        storeJournalEvent(journalEvent);
    }
}
