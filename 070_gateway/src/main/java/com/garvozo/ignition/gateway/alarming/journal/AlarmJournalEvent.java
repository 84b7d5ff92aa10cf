/*
 * Exposes one journal entry's source, path, id, priority, type, flags and data, and extends the
 * store-and-forward PersistentData type.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

public interface AlarmJournalEvent extends PersistentData {

    String getSource();

    String getDisplayPath();

    String getUuid();

    int getPriority();

    int getEventType();

    int getEventFlags();

    EventData getEventData();
}
