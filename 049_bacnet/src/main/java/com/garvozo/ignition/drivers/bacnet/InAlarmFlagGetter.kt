package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.constructed.StatusFlags

/** Picks the InAlarm flag out of a received StatusFlags value. */
object InAlarmFlagGetter : (StatusFlags) -> Boolean {

    /**
     * Reads only the InAlarm bit, ignoring the remaining status flags.
     */
    override fun invoke(statusFlags: StatusFlags): Boolean = statusFlags.isInAlarm
}
