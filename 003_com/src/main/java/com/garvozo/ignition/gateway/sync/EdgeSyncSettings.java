package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.gateway.gan.sync.SyncSettings;

/**
 * Provides user-provided configuration for an Edge instance syncing data to a remote server.
 */
public interface EdgeSyncSettings {


    /**
     * @return The name of the remote server.
     */
    String getRemoteServer();

    /**
     * @return The name of the historian storing synced data on the remote server.
     */
    String getRemoteHistorian();

    /**
     * @return Settings which determine how to handle syncing data exceeding a set age, or exceeding a storage limit.
     */
    SyncSettings getHistorianSyncSettings();

    /**
     * @return The name of the audit profile on the remote server that will store synced data.
     */
    String getRemoteAuditProfile();

    /**
     * @return Settings which determine how to handle syncing audit data exceeding a set age, or exceeding a storage limit.
     */
    SyncSettings getAuditSyncSettings();

    /**
     * @return The name of the journal profile on the remote server that will store synced data.
     */
    String getRemoteAlarmJournal();

    /**
     * @return Settings which determine how to handle syncing journal data exceeding a set age, or exceeding a storage limit.
     */
    SyncSettings getJournalSyncSettings();
}
