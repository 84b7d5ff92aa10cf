package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import org.eclipse.milo.opcua.sdk.server.Lifecycle

/**
 * Enables the DNP3 master channel on startup when active, and removes the association,
 * disables and shuts the channel down during shutdown.
 */
class MasterChannelLifecycle2(
    private val activityLevel: ActivityLevel,
    private val device: Dnp3Device
) : Lifecycle {

    /**
     * Only an active gateway enables the channel at startup; an inactive one waits for a
     * redundancy transition.
     */
    override fun startup() {
        if (activityLevel == ActivityLevel.Active) {
            device.masterChannel.enable()
        }
    }

    /**
     * The association is removed before the channel is disabled and shut down, so nothing is still
     * attached when the channel goes away.
     */
    override fun shutdown() {
        device.masterChannel.removeAssociation(device.associationId)
        // Disabling comes before shutdown, and both run even when startup never enabled the
        // channel because the gateway was inactive.
        device.masterChannel.disable()
        device.masterChannel.shutdown()
    }
}
