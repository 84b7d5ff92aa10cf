/*
 * Message handler that can also be queried for stored alert events. A query takes filter
 * parameters, a start date, an end date and a sort column, and failures propagate as checked
 * exceptions.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.AlertEventFilterParams;
import com.garvozo.ignition.gateway.alert.AlertMessageHandler;

import java.util.Date;
import java.util.List;

public abstract class AlertStorageProfile implements AlertMessageHandler {

    public abstract List<AlertEvent> query(
        AlertEventFilterParams filterParams,
        Date startDate,
        Date endDate,
        String sortColumn)
        throws Exception;
}
