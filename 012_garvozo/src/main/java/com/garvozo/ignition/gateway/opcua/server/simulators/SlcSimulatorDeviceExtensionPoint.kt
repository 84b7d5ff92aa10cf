/*
 * Registers the simulator as a device type under the identifier "SLCSimulator" with two resource
 * keys. Because its config type is `Void`, there are no per-device settings. `createDevice`
 * returns a new `SlcSimulatorDevice` on each call, and `getWebUiComponent` supplies the React
 * component used in the web UI.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators

import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo
import com.garvozo.ignition.gateway.web.nav.WebUiComponent
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule

import java.util.Optional

object SlcSimulatorDeviceExtensionPoint : DeviceExtensionPoint<Void>(
    "SLCSimulator",
    "opcua.SlcSimulator.nameKey",
    "opcua.SlcSimulator.descriptionKey",
    Void::class.java
) {
    /**
     * `profileConfig` and `deviceConfig` are ignored; only the context reaches the device.
     */
    override fun createDevice(context: DeviceContext, profileConfig: DeviceProfileConfig, deviceConfig: Void?): Device {
        return SlcSimulatorDevice(context)
    }

    /**
     * The component type is not checked, so every type gets the same non-empty `Optional`.
     */
    override fun getWebUiComponent(type: ExtensionPoint.ComponentType): Optional<WebUiComponent> {
        val opcClientConnections = SystemJsModule("com.garvozo.opcua", "/res/opc-ua/js/web-ui/opcclientconnections.js")
        return Optional.of(ReactComponentInfo("Simulator", opcClientConnections))
    }
}
