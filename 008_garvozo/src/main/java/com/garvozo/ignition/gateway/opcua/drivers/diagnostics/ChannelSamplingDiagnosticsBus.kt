/*
 * Posts sampling diagnostics events onto the address space's channel without suspending the
 * caller.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics


class ChannelSamplingDiagnosticsBus internal constructor(
    private val space: SamplingDiagnosticsAddressSpace,
) : SamplingDiagnosticsBus {
    override fun send(event: SamplingDiagnosticsEvent) {
        // trySend never suspends, so a full or closed channel drops the event silently.
        space.diagnosticsChannel.trySend(event)
    }
}
