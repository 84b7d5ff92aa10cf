// Stands in for com.garvozo.metro.common.ConnectionRemovedListener of the gateway network library.
package com.garvozo.metro.common;

import com.garvozo.metro.api.RemoteSystemId;

/**
 * Told when a connection is removed; a null direction stands for both directions.
 */
public interface ConnectionRemovedListener {
    void onConnectionRemoved(RemoteSystemId remoteSystemId, Connection.Direction direction);
}
