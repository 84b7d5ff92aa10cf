/*
 * Holds one named script with its cron expression and enabled flag; sorting uses the shared
 * COMPARATOR, while data-class equality still compares all four fields.
 */
package com.garvozo.ignition.common.script

import java.io.Serializable
import java.util.Comparator
import javax.annotation.Nonnull

data class ScheduledScript(
    var name: String,
    var cronExpression: String,
    var script: String,
    var enabled: Boolean
) : Comparable<ScheduledScript>, Serializable {

    /**
     * Defaults to empty strings, with enabled set to true.
     */
    constructor() : this("", "", "", true)

    override fun compareTo(@Nonnull other: ScheduledScript): Int {
        return COMPARATOR.compare(this, other)
    }

    // The script body is left out of the string form
    override fun toString(): String {
        return "ScheduledScript(name=$name, cronExpression=$cronExpression, enabled=$enabled)"
    }

    companion object {

        /**
         * Orders by name, then cron expression, then enabled with false first, then script body.
         */
        @JvmField
        val COMPARATOR: Comparator<ScheduledScript> =
            compareBy(ScheduledScript::name, ScheduledScript::cronExpression, ScheduledScript::enabled, ScheduledScript::script)

        const val FUNCTION_NAME = "onScheduledEvent"
    }
}
