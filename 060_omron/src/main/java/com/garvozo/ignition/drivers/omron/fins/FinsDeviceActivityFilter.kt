/*
 * Ties the device's client connection to redundancy activity: becoming active launches
 * ConnectWhenActive on the device scope, and becoming inactive launches a disconnect.
 */
package com.garvozo.ignition.drivers.omron.fins

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState
import com.garvozo.ignition.gateway.redundancy.util.ActiveInactiveFilter
import kotlinx.coroutines.launch

class FinsDeviceActivityFilter internal constructor(
    private val device: FinsDevice,
    activityLevel: ActivityLevel,
) : ActiveInactiveFilter(activityLevel) {

    override fun transitionToActive(redundancyState: RedundancyState?) {
        device.coroutineScope.launch(block = ConnectWhenActive(device))
    }

    override fun transitionToInactive(redundancyState: RedundancyState?) {
        // The disconnect is launched rather than awaited, so this callback returns without waiting
        // for it to finish.
        device.coroutineScope.launch {
            device.client.disconnect()
        }
    }
}
