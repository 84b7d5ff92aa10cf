package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.constructed.StatusFlags

/** Picks the Overridden flag out of a received StatusFlags value. */
object OverriddenFlagGetter : (StatusFlags) -> Boolean {

    /**
     * Reads only the Overridden bit; the other status flags play no part.
     */
    override fun invoke(statusFlags: StatusFlags): Boolean = statusFlags.isOverridden
}
