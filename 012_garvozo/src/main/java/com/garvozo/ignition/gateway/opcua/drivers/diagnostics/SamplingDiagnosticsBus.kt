package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

/**
 * Receives sampling diagnostics events; implementations decide where they go.
 */
interface SamplingDiagnosticsBus {
    /**
     * Sends a sampling diagnostics event.
     *
     * @param event the event to send
     */
    fun send(event: SamplingDiagnosticsEvent)
}
