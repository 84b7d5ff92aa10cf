package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public interface AlarmQueryProvider {

    /**
     * Acknowledges each id one at a time and returns those the single-id call rejected. An empty
     * collection yields an empty set; a duplicate id is attempted twice but reported once.
     */
    default Set<UUID> acknowledge(Collection<UUID> uuids, EventData ackData) {
        Set<UUID> notFound = new HashSet<>();

        uuids.forEach(id -> {
            if (!acknowledge(id, ackData)) {
                notFound.add(id);
            }
        });

        return notFound;
    }

    /**
     * Acknowledge a single alarm
     *
     * @param ackData contains nonnull ack note and date.
     * @return true if the alarm was found and acknowledged
     */
    boolean acknowledge(UUID id, EventData ackData);


    /**
     * Query alarms
     *
     * @param query query terms
     * @return the query result. Can be empty.
     */
    AlarmQueryResult query(AlarmFilter query);
}
