package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.common.NamedThreadFactory
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.serotonin.bacnet4j.LocalDevice
import com.serotonin.bacnet4j.transport.Transport
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService

/**
 * The local device of LocalDeviceManager: background tasks run on the shared OPC UA executor. Only
 * scheduled work gets its own pool, and its size comes from a system property with a default of 4.
 */
internal class SharedExecutorLocalDevice(
    deviceNumber: Int,
    transport: Transport
) : LocalDevice(deviceNumber, transport) {

    override fun createScheduledExecutorService(): ScheduledExecutorService {
        // Integer.getInteger falls back to the default when the property is missing or isn't a
        // valid integer.
        val size = Integer.getInteger("ignition.bacnet.scheduledExecutorPoolSize", LocalDeviceManager.DEFAULT_POOL_SIZE)

        return Executors.newScheduledThreadPool(
            size,
            NamedThreadFactory("bacnet-scheduled-executor")
        )
    }

    override fun execute(task: Runnable) {
        // execute and submit both use the shared pool; only scheduled work runs on the pool
        // created above.
        OpcUa.SHARED_EXECUTOR.execute(task)
    }

    override fun submit(task: Runnable): Future<*> {
        return OpcUa.SHARED_EXECUTOR.submit(task)
    }
}
