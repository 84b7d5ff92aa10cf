/*
 * Plugs the DNP3 device type into the gateway's device framework. The base class gets the type id,
 * the name and description keys and the config class. The overrides supply device creation, JSON
 * handling of durations and enums, the web form, default settings, validation and health
 * reporting. Validation is passed on to the config itself, and health depends only on the device's
 * status string.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.codahale.metrics.health.HealthCheck
import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory
import com.garvozo.ignition.common.GsonSerializationAdapter
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.config.ValidationErrors
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo
import com.garvozo.ignition.gateway.web.nav.WebUiComponent
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule

import java.time.Duration
import java.util.Optional

class Dnp3DeviceExtensionPoint : DeviceExtensionPoint<Dnp3DeviceConfig>(
    TYPE_ID,
    "Dnp3Device.Dnp3DeviceType.Name",
    "Dnp3Device.Dnp3DeviceType.Desc",
    Dnp3DeviceConfig::class.java
) {

    // Create our device instance
    override fun createDevice(
        context: DeviceContext,
        profileConfig: DeviceProfileConfig,
        deviceConfig: Dnp3DeviceConfig?
    ): Device = Dnp3Device(context, profileConfig, deviceConfig!!)

    // Durations are stored as milliseconds
    override fun customizeGson(builder: GsonBuilder) {
        // A Duration is written as a JSON number from toMillis() and read back with
        // Duration.ofMillis, so 1.5 s becomes 1500 and any part below a millisecond is dropped;
        // CaseInsensitiveEnumAdapterFactory is then chained onto the same builder.
        builder.registerTypeAdapter(
            Duration::class.java,
            GsonSerializationAdapter.makeAdapter(
                { duration -> JsonPrimitive(duration.toMillis()) },
                { jsonElement -> Duration.ofMillis(jsonElement.asLong) }
            )
        ).registerTypeAdapterFactory(
            CaseInsensitiveEnumAdapterFactory()
        )
    }

    // Overriding getWebUIComponent method
    override fun getWebUiComponent(type: ExtensionPoint.ComponentType?): Optional<WebUiComponent> {
        // The type argument is ignored, so every component type gets the same V2DNP3Form React
        // component, loaded from the module declared in the companion object.
        return Optional.of(ReactComponentInfo("V2DNP3Form", jsModule))
    }

    // Overriding defaultSettings method
    override fun defaultSettings(): Optional<Dnp3DeviceConfig> {
        // Each call wraps the shared DEFAULT instance rather than building a new config.
        return Optional.of(Dnp3DeviceConfig.DEFAULT)
    }

    // Overriding the validate method (validates the data given it doesn't fit bound expectations)
    override fun validate(settings: Dnp3DeviceConfig?, errors: ValidationErrors.Builder?) {
        // With no settings there is nothing to check, and with no builder there is nowhere to
        // report, so both cases return without recording any errors.
        if(settings == null || errors == null) {
            return;
        }
        // The checks are delegated to the config, which is given the builder to report problems
        // into.
        settings.validate(errors);
    }

    // Overriding the healthCheckMethod (reports the device's status)
    override fun healthCheck(device: Device, deviceName: String): HealthCheck.Result {
        val status = device.status
        // The comparison ignores case, so "connected" or "CONNECTED" counts as healthy, while any
        // other status, such as "Connecting", is unhealthy; the status text is the message in both
        // cases.
        return if (status.equals("Connected", true)) {
            HealthCheck.Result.healthy(status)
        } else {
            HealthCheck.Result.unhealthy(status)
        }
    }


    companion object {

        /**
         * Identifier handed to the base class as this device type's id.
         */
        const val TYPE_ID = "com.garvozo.Dnp3DeviceType"
        /**
         * Module name and script path that getWebUiComponent uses to load the form.
         */
        private val jsModule = SystemJsModule(
                "com.garvozo.opcua.drivers.dnp3v2",
                "/res/com.garvozo.opcua.drivers.dnp3v2/js/web-ui/driver-dnp3-v2.js"
        )
    }
}
