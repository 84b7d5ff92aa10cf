package com.garvozo.ignition.gateway.redundancy.util;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;

/**
 * Checks made before a configuration change that is shared across a redundant pair.
 */
public final class ClusterStatusHelper {

    private ClusterStatusHelper() {
    }

    /**
     * Configuration is changed on the master (or an independent gateway) and sent from there to the
     * backup; a backup refuses changes, which its master would overwrite.
     *
     * @throws Exception if this gateway is the backup of a redundant pair
     */
    public static void checkClusterStatus(GatewayContext context) throws Exception {
        RedundancyManager redundancyManager = context.getRedundancyManager();
        // No redundancy manager means there is no pair, so there is nothing to check.
        if (redundancyManager == null) {
            return;
        }
        RedundancyState state = redundancyManager.getCurrentState();
        // A null state is let through; otherwise only a role that acts as master may go on.
        // IllegalStateException falls within the declared Exception.
        if (state != null && !state.getRole().actsAsMaster()) {
            throw new IllegalStateException(
                "This gateway is the backup of a redundant pair. Changes must be made on the master gateway.");
        }
    }
}
