/*
 * Registers the generic simulator as a kind of device under the first constructor string,
 * "Simulator". The singleton builds a new GenericSimulatorDevice on each createDevice call. Its
 * web UI hook points at the same React component and SystemJS module path as the dairy demo
 * extension point.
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

object GenericSimulatorDeviceExtensionPoint :
    DeviceExtensionPoint<Nothing?>(
        "Simulator",
        "opcua.GenericSimulator.nameKey",
        "opcua.GenericSimulator.descriptionKey",
        Nothing::class.java,
    ) {
    /**
     * Because the type is Nothing?, deviceConfig can only be null. profileConfig is ignored as
     * well, so only context reaches the device.
     */
    override fun createDevice(
        context: DeviceContext,
        profileConfig: DeviceProfileConfig,
        deviceConfig: Nothing?,
    ): Device {
        return GenericSimulatorDevice(context)
    }

    /**
     * type is not checked, so each component type maps to this one component.
     */
    override fun getWebUiComponent(type: ExtensionPoint.ComponentType): Optional<WebUiComponent> {
        return Optional.of(
            ReactComponentInfo(
                "Simulator",
                SystemJsModule(
                    "com.garvozo.opcua",
                    "/res/opc-ua/js/web-ui/opcclientconnections.js",
                ),
            ),
        )
    }
}
