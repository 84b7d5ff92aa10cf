/*
 * Defines the contract for an alarm journal that the gateway starts and stops, queries with a
 * filter, and writes alarm, journal and system events to. Implementations report their name and
 * their enabled, query-only and initialized state. The default methods accept every source, return
 * false for a rename and do nothing on deletion.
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

public interface AlarmJournal {

    /**
     * Constant paths built with QualifiedPath.of from a "tag" part and a fixed name; interface
     * fields are static and final, so every implementation shares them.
     */
    QualifiedPath SYS_ACK_USR_AUTO = QualifiedPath.of("tag", "Auto-Ack");
    QualifiedPath SYS_ACK_USR_EVT_LIMIT = QualifiedPath.of("tag", "Live Event Limit");

    void startup();

    void shutdown();

    @Nullable String getName();

    boolean isEnabled();

    boolean isQueryOnly();

    boolean isInitialized();

    AlarmQueryResult query(@NonNull AlarmFilter filter) throws Exception;

    boolean matchesFilter(AlarmEvent evt);

    /**
     * Accepts every source and display path, so an implementation that does no filtering by name
     * need not override it.
     */
    default boolean matchesFilter(String source, String displayPath) {
        return true;
    }

    void storeAlarmEvent(AlarmEvent evt, AlarmStateTransition transition);

    void storeJournalEvent(AlarmJournalEvent requestEvent);

    void storeSystemEvent(QualifiedPath path, EventData data);

    default boolean handleNameChange(String newName) {
        return false;
    }

    default void handleResourceDeleted() {
    }
}
