package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.constructed.StatusFlags

/** Picks the Fault flag out of a received StatusFlags value. */
object FaultFlagGetter : (StatusFlags) -> Boolean {

    /**
     * Reads only the Fault bit; the other three status flags are ignored.
     */
    override fun invoke(statusFlags: StatusFlags): Boolean = statusFlags.isFault
}
