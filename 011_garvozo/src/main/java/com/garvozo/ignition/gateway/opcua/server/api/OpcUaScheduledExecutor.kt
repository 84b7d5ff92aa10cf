/*
 * Provides the shared scheduled executor as an object that delegates to a
 * ScheduledThreadPoolExecutor, built once on first use. Its threads are numbered from one counter,
 * marked daemon, and log uncaught exceptions.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.common.execution.TPC

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

/**
 * The shared [ScheduledExecutorService] used by the OpcUa gateway module.
 */
object OpcUaScheduledExecutor : ScheduledExecutorService by createOpcUaScheduledExecutor()

private fun createOpcUaScheduledExecutorThread(
    threadNumber: AtomicLong,
    r: Runnable,
): Thread {
    return Thread(r).apply {
        name = "opc-ua-scheduled-executor-${threadNumber.getAndIncrement()}"
        isDaemon = true

        uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, ex ->
            OpcUa.logger.error("uncaught Exception on OpcUa ScheduledExecutorService thread=$thread", ex)
        }

        TPC.setSystem(this, "OPC")
    }
}

private fun createOpcUaScheduledExecutor(): ScheduledThreadPoolExecutor {
    val threadNumber = AtomicLong(0)
    val threadFactory = ThreadFactory { r -> createOpcUaScheduledExecutorThread(threadNumber, r) }

    // The core size is the fixed thread count here, so 8 processors give at most 8 threads; extra
    // tasks wait in the delay queue.
    return object : ScheduledThreadPoolExecutor(
        Runtime.getRuntime().availableProcessors(),
        threadFactory
    ) {
        /**
         * Scheduled tasks keep their exceptions in their own futures, and a periodic task that
         * throws stops recurring.
         */
        override fun afterExecute(r: Runnable?, t: Throwable?) {
            super.afterExecute(r, t)

            t?.let { OpcUa.logger.error("uncaught Throwable on OpcUaScheduledExecutor", it) }
        }
    }
}
