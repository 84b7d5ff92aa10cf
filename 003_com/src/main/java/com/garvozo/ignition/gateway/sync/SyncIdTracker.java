/*
 * Gets and sets the last sync id as a long.
 */
package com.garvozo.ignition.gateway.sync;

public interface SyncIdTracker {

    long getLastSyncId();

    void setLastSyncId(long syncId);
}
