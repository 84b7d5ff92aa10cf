/*
 * A keyed sync target that counts and syncs from an id, returning a SyncResult.
 */
package com.garvozo.ignition.gateway.gan.sync;

public interface Syncable {
    String getKey();
    int getSyncableCount(long id);
    SyncResult sync(long id);
    SyncSettings getSyncSettings();
}
