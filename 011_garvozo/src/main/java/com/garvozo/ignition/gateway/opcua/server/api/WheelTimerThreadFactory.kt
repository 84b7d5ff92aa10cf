/*
 * Creates daemon threads, all under one fixed name, for a Netty wheel timer.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import java.util.concurrent.ThreadFactory

internal object WheelTimerThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread =
        Thread(r).apply {
            name = "opc-ua-netty-wheel-timer"
            // Daemon threads do not keep the JVM from exiting.
            isDaemon = true
        }
}
