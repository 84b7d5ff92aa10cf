/*
 * Ties the space's request executor to a server lifecycle, starting it up and shutting it down
 * with blocking calls.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import org.eclipse.milo.opcua.sdk.server.Lifecycle

class RequestExecutorLifecycle(
    val space: ModelAddressSpace,
) : Lifecycle {

    override fun startup() {
        space.requestExecutor.startupBlocking()
    }

    override fun shutdown() {
        space.requestExecutor.shutdownBlocking()
    }
}
