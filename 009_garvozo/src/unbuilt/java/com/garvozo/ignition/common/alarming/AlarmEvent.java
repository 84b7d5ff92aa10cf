/*
 * Describes an alarm event as a property set plus identity (id, source path, name, priority,
 * display path), state-changing calls for activation, acknowledgment and clearing that take
 * EventData, and queries for the resulting flags, state, per-transition data and notes.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.UUID;

public interface AlarmEvent extends PropertySet {

    UUID getId();

    QualifiedPath getSource();

    String getName();

    AlarmPriority getPriority();

    StringPath getDisplayPath();

    String getDisplayPathOrSource();

    void active(EventData activeData);

    void acknowledge(EventData ackData);

    void clear(EventData clearData);

    boolean isCleared();

    boolean isAcked();

    boolean isShelved();

    AlarmState getState();

    AlarmStateTransition getLastEventState();

    EventData getActiveData();

    EventData getClearedData();

    EventData getAckData();

    String getNotes();

}
