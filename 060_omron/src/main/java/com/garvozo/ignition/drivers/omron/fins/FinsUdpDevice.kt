/*
 * Builds a FINS device that talks over UDP, binding a local address and port and sending to a
 * remote address and port, all taken from FinsUdpDeviceConfig. Its client, request executor and
 * lazily built read and write optimizers all hang off the coroutineScope inherited from
 * FinsDevice. The client runs on the shared OpcUa executors, event loop and timer, and its timeout
 * setting is read as milliseconds.
 */
package com.garvozo.ignition.drivers.omron.fins

import com.garvozo.ignition.drivers.omron.fins.requests.ReadOptimizer
import com.garvozo.ignition.drivers.omron.fins.requests.WriteOptimizer
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.udp.FinsUdpClient
import java.time.Duration

class FinsUdpDevice(context: DeviceContext, internal val config: FinsUdpDeviceConfig) :
    FinsDevice(context) {
    /**
     * Ports pass through toUShort and network, node and unit through toUByte, so out-of-range
     * values wrap, e.g. 300 becomes 44.
     */
    override val client: FinsUdpClient =
        FinsUdpClient(
            FinsUdpClientConfig(
                bindAddress = config.connectivity.bindAddress,
                bindPort = config.connectivity.bindPort.toUShort(),
                remoteAddress = config.connectivity.remoteAddress,
                remotePort = config.connectivity.remotePort.toUShort(),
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
     * Concurrency and the write priority ratio are taken from the requestOptimization settings as
     * they are, with no range check here.
     */
    override val requestExecutor: RequestExecutor =
        RequestExecutor(
            coroutineScope,
            concurrency = config.requestOptimization.concurrentRequests,
            priorityRatio = config.requestOptimization.writePriorityRatio,
        )

    /**
     * Each optimizer is built on first access, once construction is done, so
     * UdpReadOptimizerFactory and UdpWriteOptimizerFactory get a device whose client and executor
     * already exist; the default synchronized lazy builds each one only once.
     */
    override val readOptimizer: ReadOptimizer by lazy(UdpReadOptimizerFactory(this))
    override val writeOptimizer: WriteOptimizer by lazy(UdpWriteOptimizerFactory(this))
}
