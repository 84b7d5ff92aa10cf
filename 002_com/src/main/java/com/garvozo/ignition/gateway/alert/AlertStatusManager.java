package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.AlertEventFilterParams;

import java.util.List;

/**
 * Defines a service for querying alert status history.
 */
public abstract class AlertStatusManager {

    /**
     * Base name for logging in alert status services.
     */
    public static final String LOG_BASE_NAME = "Alerting.Status";


    /**
     * Query active or historical alert states.
     * @param filter query filter params
     * @param activeAlertsOnly if true, only query the active data domain
     *        if false, only query the historical data domain
     */
    public abstract List<AlertEvent> query(AlertEventFilterParams filter,
                                           boolean activeAlertsOnly) throws Exception;
    
    
}
