package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.common.execution.TPC

import io.netty.util.HashedWheelTimer

import java.util.concurrent.ThreadFactory

/**
 * The shared [HashedWheelTimer] used by the OpcUa gateway module.
 */
object OpcUaWheelTimer : HashedWheelTimer(
    ThreadFactory { r ->
        Thread(r).apply {
            // A single worker thread runs every timeout, so a fixed name suffices and slow tasks
            // delay the others.
            name = "opc-ua-netty-wheel-timer"
            isDaemon = true

            TPC.setSystem(this, "OPC")
        }
    }
)
