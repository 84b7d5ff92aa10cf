/*
 * Ties the device's master channel to the server lifecycle: startup enables it only when this node
 * is Active, and shutdown removes the association, disables the channel, then shuts it down.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel

import org.eclipse.milo.opcua.sdk.server.Lifecycle

class MasterChannelLifecycle(
    private val activityLevel: ActivityLevel,
    private val device: Dnp3Device
) : Lifecycle {

    override fun startup() {
        if(this.activityLevel == ActivityLevel.Active){
            device.masterChannel.enable()
        }
    }

    override fun shutdown() {
        device.masterChannel.removeAssociation(device.associationId)
        device.masterChannel.disable()
        device.masterChannel.shutdown()
    }

}
