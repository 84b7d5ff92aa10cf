/*
 * Follows redundancy transitions built from the given activity level: becoming active enables the
 * device's master channel, and becoming inactive disables it, without removing the association.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState
import com.garvozo.ignition.gateway.redundancy.util.ActiveInactiveFilter

class MasterChannelRedundancyFilter(level: ActivityLevel, private val device: Dnp3Device) :
    ActiveInactiveFilter(level) {

    override fun transitionToActive(previousState: RedundancyState?) {
        device.masterChannel.enable()
    }

    override fun transitionToInactive(newState: RedundancyState?) {
        device.masterChannel.disable()
    }
}
