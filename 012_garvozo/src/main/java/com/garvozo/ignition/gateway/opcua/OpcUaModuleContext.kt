package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.gateway.redundancy.RedundancyManager
import com.garvozo.ignition.gateway.system.SystemManager

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * What the OPC UA server takes from the module: the application UUID, the shared executors, and
 * the gateway's system and redundancy managers.
 */
class OpcUaModuleContext(
    val uuid: UUID,
    val executor: ExecutorService,
    val scheduledExecutor: ScheduledExecutorService,
    val systemManager: SystemManager,
    val redundancyManager: RedundancyManager,
)
