package com.garvozo.ignition.gateway.gan.sync;

/**
 * Each Syncable tracks its own last sync ID against a global sync ID, and getKey must be unique.
 */
public interface Syncable {
    /**
     * @return A key representing this thing. At most one {@link Syncable} may have a given key.
     */
    String getKey();

    /**
     *
     * @param lastSyncId The latest sync Id globally. This is mostly used to tell how many events happened
     *                   after this Syncable was last synced.
     * @return The number of syncable elements that this Syncable has.
     */
    int getSyncableCount(long lastSyncId);

    /**
     * Sync this Syncable.
     * @param lastSyncId The latest sync Id globally. It is this Syncable's responsibility to keep
     *                   track of the latest sync it did, and to provide it to
     *                   {@link #getSyncableCount}.
     * @return The sync result.
     * @throws Exception Whatever happened to cause the sync error.
     */
    SyncResult sync(long lastSyncId) throws Exception;

    /**
     * @return The {@link SyncSettings} for this Syncable. These settings should be read-only.
     */
    SyncSettings getSyncSettings();

    /**
     * @return A string representing the "type" of this Syncable.  This is a bit vague, and useful for
     * categorizing syncs for execution purposes. For instance, "report" or "alarm pipeline" or something.
     */
    String getSyncType();

    /**
     * @return The last sync Id this {@link Syncable} synced, or {@code 0} if it hasn't been synced.
     */
    long getLastSyncId();

    /**
     * Sets the last sync ID. Usually to store it in persistent storage.
     * @param lastSyncId An ID to set as the last sync.
     */
    void setLastSyncId(long lastSyncId);

    /**
     * Resetting to 0 marks this Syncable as never synced, which matches the getLastSyncId
     * contract.
     */
    default void reset() {
        setLastSyncId(0);
    };
}
