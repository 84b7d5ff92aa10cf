package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.constructed.StatusFlags

/** Picks the Fault flag out of a received StatusFlags value. */
object BacnetIpAddressSpaceAddAlarmStatusMembersClosure2x1 : (StatusFlags) -> Boolean {

    override fun invoke(statusFlags: StatusFlags): Boolean = statusFlags.isFault
}
