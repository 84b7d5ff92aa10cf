package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.constructed.StatusFlags

/** Picks the OutOfService flag out of a received StatusFlags value. */
object OutOfServiceFlagGetter : (StatusFlags) -> Boolean {

    /**
     * Reads only the OutOfService bit; the other status flags play no part.
     */
    override fun invoke(statusFlags: StatusFlags): Boolean = statusFlags.isOutOfService
}
