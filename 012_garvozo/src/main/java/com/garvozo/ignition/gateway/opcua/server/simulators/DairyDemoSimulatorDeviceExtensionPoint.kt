/*
 * Registers the dairy demo simulator as a kind of device. It is a singleton: createDevice builds a
 * new DairyDemoSimulatorDevice from the supplied context on each call, and the web UI hook hands
 * back one fixed React component.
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

object DairyDemoSimulatorDeviceExtensionPoint :
    DeviceExtensionPoint<Nothing?>(
        "DairyDemoSimulator",
        "opcua.DairyDemoSimulator.nameKey",
        "opcua.DairyDemoSimulator.descriptionKey",
        Nothing::class.java,
    ) {
    /**
     * Nothing? has only the value null, so there is never a per-device settings object to read.
     * profileConfig is also unused, so the device depends on context alone.
     */
    override fun createDevice(
        context: DeviceContext,
        profileConfig: DeviceProfileConfig,
        deviceConfig: Nothing?,
    ): Device {
        return DairyDemoSimulatorDevice(context)
    }

    /**
     * The type argument is ignored, so every component type gets the same "Simulator" component
     * loaded from the same SystemJS module path.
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
