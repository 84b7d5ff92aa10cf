package com.garvozo.ignition.drivers.omron.fins

import com.garvozo.ignition.drivers.omron.fins.requests.ReadOptimizer

/**
 * Builds the read optimizer of [device] from its request optimization settings: ranges up to the
 * maximum request size, merged across gaps up to the maximum gap size, sent through its client.
 */
internal class UdpReadOptimizerFactory(
    private val device: FinsUdpDevice,
) : () -> ReadOptimizer {

    /**
     * The settings are read each time this is invoked, not when the factory is built, so each
     * optimizer uses the config of that moment.
     */
    override fun invoke(): ReadOptimizer = ReadOptimizer(
        maxGap = device.config.requestOptimization.maxGapSize,
        maxSize = device.config.requestOptimization.maxRequestSize,
        send = device.client::send,
        diagnosticsBus = device.counterDiagnosticsBus,
    )
}
