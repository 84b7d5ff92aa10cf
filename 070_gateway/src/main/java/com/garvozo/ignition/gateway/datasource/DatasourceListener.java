package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.datasource.DatasourceStatus;

/**
 * Listener interface to be notified when the state of a datasource is changed.
 */
public interface DatasourceListener {
    /**
     * Gets the name of the datasource that we're interested in being
     * notified of changes on.
     * @return the name of the datasource.
     */
    String datasourceName();

    /**
     * Called when a datasource's status changes.
     * @param status the new status
     */
    void onStatusChanged(DatasourceStatus status);
}
