package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

/**
 * Receives read and write outcome events for a device's counter diagnostics.
 */
interface CounterDiagnosticsBus {
    /**
     * Takes one event per read or write outcome, or ResetCounters.
     */
    fun send(event: CounterDiagnosticsEvent)
}
