package com.garvozo.ignition.drivers.dnp3.v2

import org.eclipse.milo.opcua.sdk.server.Lifecycle

/**
 * Starts and stops the device's request executor, which executes read and write
 * requests on the Dnp3Device.
 */
class RequestExecutorLifecycle(private val device: Dnp3Device) : Lifecycle {

    /**
     * Blocks until the executor is running, so requests are only queued after startup returns.
     */
    override fun startup() {
        // Both calls hold the calling thread rather than suspending, so they must not run where
        // blocking is not allowed.
        device.requestExecutor.startupBlocking()
    }

    /**
     * Blocks until the executor has stopped.
     */
    override fun shutdown() {
        device.requestExecutor.shutdownBlocking()
    }
}
