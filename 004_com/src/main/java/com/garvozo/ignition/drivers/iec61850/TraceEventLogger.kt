/*
 * Turns each filtered trace event from the native library into a log line on the device's logger,
 * choosing the logger level from the event's trace level.
 */
package com.garvozo.ignition.drivers.iec61850

import com.weldarex.iec61850.TMWBaseLibrary


/**
 * A null name throws NullPointerException here.
 */
class TraceEventLogger(private val device: Iec61850Device, name: String?): Iec61850ModuleHook.FilteredTraceEventListener(name!!) {

    override fun onFilteredTraceEvent(traceLevel: TMWBaseLibrary.TraceLevel, traceCategory: TMWBaseLibrary.TraceCategory, msg: String?) {

        // A new writer is built for each event, and any level not listed above goes to trace
        // level.
        val log: (String) -> Unit = when(traceLevel){
            TMWBaseLibrary.TraceLevel.Trace_Error,
            TMWBaseLibrary.TraceLevel.Trace_Exception -> ErrorLogWriter(device.logger)
            TMWBaseLibrary.TraceLevel.Trace_Information-> InfoLogWriter(device.logger)
            TMWBaseLibrary.TraceLevel.Trace_Warn -> WarnLogWriter(device.logger)
            TMWBaseLibrary.TraceLevel.Trace_Debug,
            TMWBaseLibrary.TraceLevel.Trace_CDebug -> DebugLogWriter(device.logger)
            else -> TraceLogWriter(device.logger)
        }

        // A null msg appears in the line as the word null.
        log("[$traceLevel] ($traceCategory): $msg")
    }
}
