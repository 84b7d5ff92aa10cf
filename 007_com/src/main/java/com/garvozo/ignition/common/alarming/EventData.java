package com.garvozo.ignition.common.alarming;

import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.EventTime;

import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.Date;

/**
 * An instance of {@code EventData} represents a property set that holds the results of an alarm that transitioned to
 * Active, Ack, or Cleared state. Its EventTime property denotes when that transition occurred.
 */
public class EventData extends BasicPropertySet {
    public EventData() {
        this(System.currentTimeMillis());
    }

    public EventData(long timestamp) {
        this(timestamp, null);
    }

    public EventData(PropertySet associatedData) {
        this(System.currentTimeMillis(), associatedData);
    }

    /**
     * The associated data is merged first and EventTime is set afterwards, so a stale EventTime in
     * that data is overwritten.
     */
    public EventData(long timestamp, PropertySet associatedData) {
        if (associatedData != null) {
            merge(associatedData);
        }
        // ensure timestamp is set after merge - it's possible associatedData was holding an old value
        set(CommonAlarmProperties.EventTime, new Date(timestamp));
    }

    /**
     * A null argument gives an EventData with no EventTime, and getTimestamp() then throws
     * NullPointerException.
     */
    public EventData(EventData eventData) {
        // All but EventTime are available via merge().
        // EventTime is copied separately to keep it as a Date.
        merge(eventData);
        if (eventData != null && eventData.get(EventTime) != null) {
            set(EventTime, eventData.get(EventTime));
        }
    }

    public long getTimestamp() {
        // Throws NullPointerException when EventTime is unset; the other constructors always set
        // it.
        return get(EventTime).getTime();
    }
}
