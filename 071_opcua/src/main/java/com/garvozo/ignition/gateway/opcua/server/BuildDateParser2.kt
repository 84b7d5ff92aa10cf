/*
 * Parses epoch-millisecond text into a Milo DateTime through a Calendar.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.Calendar
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime

internal object BuildDateParser2 : (String) -> DateTime {
    override fun invoke(ts: String): DateTime = Calendar.getInstance().apply {
        // Non-numeric input throws NumberFormatException here.
        timeInMillis = ts.toLong()
    }.time.let(::DateTime)
}
