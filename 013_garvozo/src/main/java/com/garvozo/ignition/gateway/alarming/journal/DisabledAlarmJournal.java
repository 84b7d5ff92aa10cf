/*
 * An AlarmJournal record that holds only a profile name and never accepts or returns anything. All
 * three state checks report false. Startup, shutdown and the three store methods do nothing, so
 * events passed to them are silently dropped.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A no-op alarm journal that stands in for a disabled profile. It stores nothing, matches nothing,
 * and refuses queries.
 */
public record DisabledAlarmJournal(String name) implements AlarmJournal {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isQueryOnly() {
        return false;
    }

    public boolean isInitialized() {
        return false;
    }

    @Override
    public void startup() {
        // no-op
    }

    @Override
    public void shutdown() {
        // no-op
    }

    @Override
    public @Nullable String getName() {
        return name;
    }

    @Override
    public void storeAlarmEvent(AlarmEvent event, AlarmStateTransition transition) {
        // no-op
    }

    @Override
    public void storeJournalEvent(AlarmJournalEvent journalEvent) {
        // no-op
    }

    @Override
    public void storeSystemEvent(QualifiedPath eventSource, EventData data) {
        // no-op
    }

    /**
     * Returning false means no alarm event is ever routed to this journal.
     */
    @Override
    public boolean matchesFilter(AlarmEvent alarmEvent) {
        // no-op
        return false;
    }

    @Override
    public @NonNull AlarmQueryResult query(@NonNull AlarmFilter filter) throws Exception {
        // A query fails instead of returning an empty result, so callers get an
        // IllegalStateException naming the disabled profile and must handle it.
        throw new IllegalStateException(
            "The alarm journal profile '%s' cannot be queried, it is currently disabled.".formatted(name)
        );
    }
}
