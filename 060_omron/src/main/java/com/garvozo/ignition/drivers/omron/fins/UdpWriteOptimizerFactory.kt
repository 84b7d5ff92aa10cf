package com.garvozo.ignition.drivers.omron.fins

import com.garvozo.ignition.drivers.omron.fins.requests.WriteOptimizer

/** Builds the write optimizer of [device], which sends through its client. */
internal class UdpWriteOptimizerFactory(
    private val device: FinsUdpDevice,
) : () -> WriteOptimizer {

    /**
     * No gap or size settings are passed; the write optimizer gets only send and diagnostics.
     */
    override fun invoke(): WriteOptimizer = WriteOptimizer(
        send = device.client::send,
        diagnosticsBus = device.counterDiagnosticsBus,
    )
}
