package com.garvozo.ignition.gateway.alarming.future;

import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;

import java.util.UUID;

/**
 * Provider that can be queried for alarms and can acknowledge a live alarm by its event id.
 */
public interface AlarmQueryProvider extends AlarmProvider {

    /** 
     * Executes a query against the provider.
     */
    public AlarmQueryResult query(AlarmFilter filter);
    
    
    /** 
     * Attempts to acknowledge an alarm, directly. 
     * 
     * @return a boolean indicating if the state of the live alarm was changed.
     */
    public boolean acknowledge(UUID eventId, EventData notes);
    
}
