package com.garvozo.ignition.gateway.tags.distributed.common;

/**
 * Settings for pushing local tag history to a remote gateway; the schedule values apply when the
 * schedule is enabled.
 */
public interface TagHistorySyncSettings {

    /**
     * @return true if synchronization of local tag history to a remote gateway is enabled.
     */
    boolean isRemoteSyncEnabled();

    /**
     * @return The name of the remote gateway to sync the local tag history to.
     */
    String getRemoteServer();

    /**
     * @return The name of the remote history provider to write to.
     */
    String getRemoteProvider();

    /**
     * @return how often the sync should occur.
     */
    long getSyncFrequencyMS();

    /**
     * @return The maximum number of storage values to send in a single request.
     */
    int getMaxBatchSize();

    /**
     * @return true if the sync schedule is enabled.
     */
    boolean isScheduleEnabled();

    /**
     * @return the cron schedule for running syncs.
     */
    String getSchedule();
}
