package com.garvozo.ignition.drivers.omron.fins

import com.garvozo.ignition.drivers.omron.fins.requests.ReadOptimizer
import com.garvozo.ignition.drivers.omron.fins.requests.WriteOptimizer
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.udp.FinsUdpClient
import java.time.Duration

/**
 * UDP variant: both the local bind endpoint and the remote endpoint come from settings, alongside
 * the same FINS addressing as TCP.
 */
class FinsUdpDevice(context: DeviceContext, internal val settings: FinsUdpDeviceConfig) :
    FinsDevice(context) {
    /**
     * Ports pass through toUShort and network, node and unit through toUByte, so out-of-range
     * values wrap, e.g. 300 becomes 44.
     */
    override val client: FinsUdpClient =
        FinsUdpClient(
            FinsUdpClientConfig(
                bindAddress = settings.connectivity.bindAddress,
                bindPort = settings.connectivity.bindPort.toUShort(),
                remoteAddress = settings.connectivity.remoteAddress,
                remotePort = settings.connectivity.remotePort.toUShort(),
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

    override val requestExecutor: RequestExecutor =
        RequestExecutor(
            coroutineScope,
            concurrency = settings.requestOptimization.concurrentRequests,
            priorityRatio = settings.requestOptimization.writePriorityRatio,
        )

    /**
     * Created lazily on first use so the closures see the finished device and its settings.
     */
    override val readOptimizer: ReadOptimizer by lazy(FinsUdpDeviceReadOptimizerClosure2(this))
    override val writeOptimizer: WriteOptimizer by lazy(FinsUdpDeviceWriteOptimizerClosure2(this))
}
