package com.garvozo.omron.fins.client

import io.netty.channel.EventLoopGroup
import io.netty.util.HashedWheelTimer
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * FINS/TCP client settings. A source node of 0 asks the PLC to assign the client's node; a
 * destination node of 0 takes the PLC's own node from the connection handshake.
 */
data class FinsTcpClientConfig(
    val hostname: String,
    val port: UShort,
    val localAddress: String?,
    val timeout: Duration,
    val sourceNetwork: UByte,
    val sourceNode: UByte,
    val sourceUnit: UByte,
    val destinationNetwork: UByte,
    val destinationNode: UByte,
    val destinationUnit: UByte,
    val executor: ExecutorService,
    val scheduledExecutor: ScheduledExecutorService,
    val eventLoopGroup: EventLoopGroup,
    val timer: HashedWheelTimer,
)

/** FINS/UDP client settings: the local endpoint it binds and the PLC's endpoint. */
data class FinsUdpClientConfig(
    val bindAddress: String,
    val bindPort: UShort,
    val remoteAddress: String,
    val remotePort: UShort,
    val timeout: Duration,
    val sourceNetwork: UByte,
    val sourceNode: UByte,
    val sourceUnit: UByte,
    val destinationNetwork: UByte,
    val destinationNode: UByte,
    val destinationUnit: UByte,
    val executor: ExecutorService,
    val scheduledExecutor: ScheduledExecutorService,
    val eventLoopGroup: EventLoopGroup,
    val timer: HashedWheelTimer,
)
