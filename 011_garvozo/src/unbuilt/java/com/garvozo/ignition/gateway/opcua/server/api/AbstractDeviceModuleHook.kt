/*
 * Module hook that collects the module's DeviceType list during setup and subscribes to the
 * ExtensionManager module service on startup. When that service reports ready, each collected type
 * is registered with it. On shutdown the hook unsubscribes and unregisters every type from the
 * current manager, if there is one. setup must run before startup, because context is lateinit and
 * would throw if read first.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer
import java.util.ArrayList
import java.util.Collections

/**
 * Handles the registration and lifecycle of [DeviceType] extension points.
 */
@Suppress("UNUSED")
abstract class AbstractDeviceModuleHook : AbstractGatewayModuleHook(), ModuleServiceConsumer {

    private val deviceTypes = Collections.synchronizedList(ArrayList<DeviceType>())

    lateinit var context: GatewayContext
        private set

    var extensionManager: ExtensionManager? = null
        private set

    protected abstract fun getDeviceTypes(): List<DeviceType>

    override fun setup(context: GatewayContext) {
        this.context = context
        // Each call appends the types, so a second setup call would leave duplicates in the list.
        deviceTypes.addAll(getDeviceTypes())
    }

    override fun startup(activationState: LicenseState) {
        context.moduleServicesManager.subscribe(ExtensionManager::class.java, this)
    }

    override fun shutdown() {
        context.moduleServicesManager.unsubscribe(ExtensionManager::class.java, this)

        deviceTypes.forEach { deviceType -> extensionManager?.unregisterDeviceType(deviceType) }
    }

    override fun serviceReady(serviceClass: Class<*>) {
        if (serviceClass == ExtensionManager::class.java) {
            extensionManager = context.moduleServicesManager.getService(ExtensionManager::class.java)

            deviceTypes.forEach { deviceType -> extensionManager?.registerDeviceType(deviceType) }
        }
    }

    override fun serviceShutdown(serviceClass: Class<*>) {
        // With the reference cleared, a later shutdown skips unregistration, since the safe call
        // on a null manager does nothing.
        extensionManager = null
    }
}
