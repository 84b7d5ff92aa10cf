/*
 * Gateway-level entry point to alarm journals: it lists profile names, runs a filter query against
 * one named profile, and passes alarm state changes and system events on to be stored.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;

import java.util.List;

import org.jspecify.annotations.NonNull;

public interface AlarmJournalManager {
    @NonNull List<String> getAvailableJournalProfiles();

    /**
     * Picks the journal by profile name; the result is declared non-null, and failures surface as
     * checked exceptions.
     */
    @NonNull AlarmQueryResult query(String profileName, AlarmFilter filter) throws Exception;

    void storeAlarmEvent(AlarmEvent event, AlarmStateTransition transition);

    void storeSystemEvent(QualifiedPath path, EventData data);
}
