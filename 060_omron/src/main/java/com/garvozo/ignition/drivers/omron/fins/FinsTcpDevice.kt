/*
 * Builds a FINS device that talks over TCP, wiring a client, a request executor and lazily built
 * read and write optimizers from one FinsTcpDeviceConfig. The client and the executor share the
 * coroutineScope inherited from FinsDevice, and the client runs on the shared OpcUa executors,
 * event loop and timer. The optimizer factories are handed this device, so they can reach its
 * config, client and executor.
 */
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
    internal val config: FinsTcpDeviceConfig,
) : FinsDevice(context) {
    /**
     * Client addressing comes from settings; toUShort and toUByte keep only the low bits, so
     * out-of-range values wrap, e.g. port 65536 becomes 0 and node 256 becomes 0.
     */
    override val client: FinsTcpClient = FinsTcpClient(
        FinsTcpClientConfig(
            hostname = config.connectivity.hostname,
            port = config.connectivity.port.toUShort(),
            localAddress = config.connectivity.localAddress,
            timeout = Duration.ofMillis(config.connectivity.timeout),
            sourceNetwork = config.finsSettings.sourceNetwork.toUByte(),
            sourceNode = config.finsSettings.sourceNode.toUByte(),
            sourceUnit = config.finsSettings.sourceUnit.toUByte(),
            destinationNetwork = config.finsSettings.destinationNetwork.toUByte(),
            destinationNode = config.finsSettings.destinationNode.toUByte(),
            destinationUnit = config.finsSettings.destinationUnit.toUByte(),
            executor = OpcUa.SHARED_EXECUTOR,
            scheduledExecutor = OpcUa.SHARED_SCHEDULED_EXECUTOR,
            eventLoopGroup = OpcUa.SHARED_EVENT_LOOP,
            timer = OpcUa.SHARED_WHEEL_TIMER,
        ),
        coroutineScope = coroutineScope,
    )

    /**
     * Concurrency and the write priority ratio are passed straight from the requestOptimization
     * settings, with no range check here.
     */
    override val requestExecutor: RequestExecutor = RequestExecutor(
        coroutineScope,
        concurrency = config.requestOptimization.concurrentRequests,
        priorityRatio = config.requestOptimization.writePriorityRatio,
    )

    /**
     * lazy defers each factory until first access, after construction has finished, so the
     * optimizer sees a fully initialized device; the default synchronized mode builds each
     * optimizer only once, even on concurrent first access.
     */
    override val readOptimizer: ReadOptimizer by lazy(TcpReadOptimizerFactory(this))
    override val writeOptimizer: WriteOptimizer by lazy(TcpWriteOptimizerFactory(this))
}
