/*
 * Gives providers the gateway context and lets them request normal or forced syncs.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.gateway.model.GatewayContext;

public interface SyncController {
    public GatewayContext getContext();

    public void requestSync();

    public void requestForcedSync();
}
