/*
 * Carries one batch of alarm events, tagged with the subscription they belong to, as a
 * Serializable value whose fields are set only by the constructors.
 */
package com.garvozo.ignition.gateway.alarming.distributed.common;

import com.garvozo.ignition.common.alarming.AlarmEvent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Datagram used to transmit state change updates from an Alarm Query Provider to Listeners.
 */
public class AlarmSubscriptionUpdate implements Serializable
{
    UUID             subscriptionId;
    AlarmEvent[]     alarmEvents;

    /**
     * Leaves both fields null, so both getters return null.
     */
    public AlarmSubscriptionUpdate()
    {
    }

    public AlarmSubscriptionUpdate(UUID subscriptionId, AlarmEvent event)
    {
        this.subscriptionId = subscriptionId;
        // A null event still gives a one-element array that holds null.
        this.alarmEvents = new AlarmEvent[] { event };
    }

    public AlarmSubscriptionUpdate(UUID subscriptionId, List<AlarmEvent> alarmEvents)
    {
        this.subscriptionId = subscriptionId;
        // The list is copied into a new array of the list's size, so an empty list gives an empty
        // array and a null list throws NullPointerException.
        this.alarmEvents = alarmEvents.toArray(new AlarmEvent[alarmEvents.size()]);
    }



    public UUID getSubscriptionId()
    {
        return subscriptionId;
    }

    public AlarmEvent[] getAlarmEvents()
    {
        return alarmEvents;
    }



    @Override
    public String toString()
    {
        return String.format("AlarmSubscriptionUpdate[subscriptionId=%s, alarmEvents=%s", subscriptionId, Arrays.toString(alarmEvents));
    }
}
