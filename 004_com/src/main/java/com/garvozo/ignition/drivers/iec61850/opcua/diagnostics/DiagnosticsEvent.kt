/*
 * A closed set of singleton events sent on the diagnostics channel, each of which raises exactly
 * one counter.
 */
package com.garvozo.ignition.drivers.iec61850.opcua.diagnostics

sealed class DiagnosticsEvent {
    object ReadSuccess : DiagnosticsEvent()
    object ReadFailure : DiagnosticsEvent()
    object WriteSuccess : DiagnosticsEvent()
    object WriteFailure : DiagnosticsEvent()
    object ReportControlEnabled : DiagnosticsEvent()
    object ReportControlDisabled : DiagnosticsEvent()
}
