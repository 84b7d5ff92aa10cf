/*
 * Exposes an alarm's identity, paths and priority, the commands that move it through the active,
 * acknowledged and cleared transitions, and queries for its current flags and each transition's
 * EventData. Being a PropertySet, it also carries arbitrary properties.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.UUID;

/**
 * Defines the public interface for an alarm event.
 */
public interface AlarmEvent extends PropertySet {
    UUID getId();

    QualifiedPath getSource();

    String getName();

    AlarmPriority getPriority();

    StringPath getDisplayPath();

    String getDisplayPathOrSource();

    String getLabel();

    void active(EventData activeData);

    void acknowledge(EventData ackData);

    void clear(EventData clearData);

    boolean isCleared();

    boolean isAcked();

    boolean isShelved();

    AlarmState getState();

    /**
     * AlarmEventInstance answers this from its EventState property, so callers may get null.
     */
    AlarmStateTransition getLastEventState();

    EventData getActiveData();

    EventData getClearedData();

    EventData getAckData();

    String getNotes();

}
