/*
 * Provides the shared OpcUa thread pool as an object that delegates to a ThreadPoolExecutor, built
 * once when the object is first used. Its thread factory numbers threads from one counter, marks
 * them daemon and logs uncaught exceptions.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.common.execution.TPC

import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * The shared [ExecutorService] used by the OpcUa gateway module.
 */
object OpcUaExecutor : ExecutorService by createOpcUaExecutor()

private fun createOpcUaExecutorThread(threadNumber: AtomicLong, r: Runnable): Thread {
    return Thread(r).apply {
        name = "opc-ua-executor-${threadNumber.getAndIncrement()}"
        isDaemon = true

        uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, ex ->
            OpcUa.logger.error("uncaught Exception on OpcUa ExecutorService thread=$thread", ex)
        }

        TPC.setSystem(this, "OPC")
    }
}
private fun createOpcUaExecutor(): ThreadPoolExecutor {
    val threadNumber = AtomicLong(0)
    val threadFactory = ThreadFactory { r -> createOpcUaExecutorThread(threadNumber, r) }

    // Zero core threads and a SynchronousQueue mean each task goes straight to an idle thread or a
    // newly started one, with no upper bound; idle threads exit after 60 seconds.
    return object : ThreadPoolExecutor(
        0,
        Int.MAX_VALUE,
        60L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        threadFactory
    ) {
        /**
         * Only tasks passed to execute report their throwable here; submit stores it in the
         * returned Future and t stays null.
         */
        override fun afterExecute(r: Runnable?, t: Throwable?) {
            super.afterExecute(r, t)

            t?.let { OpcUa.logger.error("uncaught Throwable on OpcUaExecutor", it) }
        }
    }
}
