package com.garvozo.ignition.drivers.omron.fins

import com.garvozo.ignition.drivers.omron.fins.requests.ReadOptimizer
import com.garvozo.ignition.drivers.omron.fins.requests.WriteOptimizer
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.omron.fins.client.FinsTcpClientConfig
import com.garvozo.omron.fins.client.tcp.FinsTcpClient
import java.time.Duration

class FinsTcpDevice(
    context: DeviceContext,
    internal val settings: FinsTcpDeviceConfig,
) : FinsDevice(context) {
    /**
     * Client addressing comes from settings; toUShort and toUByte keep only the low bits, so
     * out-of-range values wrap, e.g. port 65536 becomes 0 and node 256 becomes 0.
     */
    override val client: FinsTcpClient = FinsTcpClient(
        FinsTcpClientConfig(
            hostname = settings.connectivity.hostname,
            port = settings.connectivity.port.toUShort(),
            localAddress = settings.connectivity.localAddress,
            timeout = Duration.ofMillis(settings.connectivity.timeout),
            sourceNetwork = settings.finsSettings.sourceNetwork.toUByte(),
            sourceNode = settings.finsSettings.sourceNode.toUByte(),
            sourceUnit = settings.finsSettings.sourceUnit.toUByte(),
            destinationNetwork = settings.finsSettings.destinationNetwork.toUByte(),
            destinationNode = settings.finsSettings.destinationNode.toUByte(),
            destinationUnit = settings.finsSettings.destinationUnit.toUByte(),
            executor = OpcUa.SHARED_EXECUTOR,
            scheduledExecutor = OpcUa.SHARED_SCHEDULED_EXECUTOR,
            eventLoopGroup = OpcUa.SHARED_EVENT_LOOP,
            timer = OpcUa.SHARED_WHEEL_TIMER,
        ),
        coroutineScope = coroutineScope,
    )

    /**
     * Request concurrency and the write priority ratio come from settings; the executor shares the
     * device coroutine scope with the client.
     */
    override val requestExecutor: RequestExecutor = RequestExecutor(
        coroutineScope,
        concurrency = settings.requestOptimization.concurrentRequests,
        priorityRatio = settings.requestOptimization.writePriorityRatio,
    )

    /**
     * Optimizers are built lazily on first access, after construction has finished, so they can
     * read the fully initialised device.
     */
    override val readOptimizer: ReadOptimizer by lazy(FinsTcpDeviceReadOptimizerClosure2(this))
    override val writeOptimizer: WriteOptimizer by lazy(FinsTcpDeviceWriteOptimizerClosure2(this))
}
