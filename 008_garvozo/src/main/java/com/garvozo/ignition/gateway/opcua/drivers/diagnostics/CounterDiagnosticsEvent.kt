/*
 * A closed set of five singleton events: read or write success or failure, and a counter reset.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

sealed class CounterDiagnosticsEvent {
    object ReadSuccess : CounterDiagnosticsEvent()
    object ReadFailure : CounterDiagnosticsEvent()
    object WriteSuccess : CounterDiagnosticsEvent()
    object WriteFailure : CounterDiagnosticsEvent()
    object ResetCounters : CounterDiagnosticsEvent()
}
