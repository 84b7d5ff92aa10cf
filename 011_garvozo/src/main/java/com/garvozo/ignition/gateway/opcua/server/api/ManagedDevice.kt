/*
 * Base device built on Milo's ManagedAddressSpace. Its final startup and shutdown delegate to a
 * LifecycleManager that registers the node manager with the server's address space manager on
 * startup and unregisters it on shutdown.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpace

abstract class ManagedDevice(
    protected val deviceContext: DeviceContext
) : ManagedAddressSpace(deviceContext.server), Device {
    protected val lifecycleManager: LifecycleManager = LifecycleManager().apply {
        addLifecycle(object : Lifecycle {
            override fun startup() {
                server.addressSpaceManager.register(nodeManager)
            }

            override fun shutdown() {
                server.addressSpaceManager.unregister(nodeManager)
            }
        })
    }

    /**
     * Because this is final, subclasses add their own startup and shutdown work as extra
     * lifecycles on lifecycleManager.
     */
    final override fun startup() {
        lifecycleManager.startup()
    }

    final override fun shutdown() {
        lifecycleManager.shutdown()
    }

    val name: String
        get() = deviceContext.name
}
