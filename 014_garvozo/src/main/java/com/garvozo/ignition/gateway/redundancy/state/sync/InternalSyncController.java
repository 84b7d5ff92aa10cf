/*
 * Extends SyncController with access to the StateSynchronizationService, or a
 * ServiceUnavailableException when it cannot be provided.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync;

import com.garvozo.ignition.gateway.redundancy.types.SyncController;
import com.garvozo.metro.api.ex.ServiceUnavailableException;

public interface InternalSyncController extends SyncController {

    public StateSynchronizationService getService() throws ServiceUnavailableException;
}
