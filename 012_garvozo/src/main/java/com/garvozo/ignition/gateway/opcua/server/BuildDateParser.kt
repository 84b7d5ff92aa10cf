/*
 * Turns a decimal epoch-millisecond string into an OPC UA DateTime; non-numeric text throws
 * NumberFormatException.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.Calendar
import java.util.function.Function

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime

internal object BuildDateParser : Function<String, DateTime> {
    override fun apply(ts: String): DateTime = Calendar.getInstance().apply {
        timeInMillis = ts.toLong()
    }.time.let(::DateTime)
}
