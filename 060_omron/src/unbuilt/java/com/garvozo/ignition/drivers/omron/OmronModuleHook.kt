/*
 * Registers the fins and omron resource bundles on setup, subscribes the license listener and
 * passes it the current state before the base setup runs, and undoes the bundles and listener on
 * shutdown before the base shutdown. It offers two FINS device types and an adapted NJ driver
 * type, and mounts both the FINS and NJ routes. The companion keeps a shared metric registry,
 * builds module-prefixed loggers, and holds a concurrent registry of running NJ drivers keyed by
 * device name.
 */
package com.garvozo.ignition.drivers.omron

import com.codahale.metrics.MetricRegistry
import com.google.common.collect.Maps
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.drivers.omron.fins.FinsTcpDeviceType
import com.garvozo.ignition.drivers.omron.fins.FinsUdpDeviceType
import com.garvozo.ignition.drivers.omron.nj.NjDriver
import com.garvozo.ignition.drivers.omron.nj.NjDriverType
import com.garvozo.ignition.drivers.omron.nj.NjRouteHandler
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaExtensionManager.DriverTypeAdapter
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Optional

class OmronModuleHook : AbstractDeviceModuleHook() {

    override fun setup(context: GatewayContext) {
        val bundle = BundleUtil.get()

        bundle.addBundle("fins", javaClass, "fins")
        bundle.addBundle("omron", javaClass, "omron")

        context.licenseManager.addLicenseStateUpdateListener(MODULE_ID, OmronLicenseManager)
        // The current state is read once here, so the trial flag is correct right away instead of
        // waiting for an update event.
        OmronLicenseManager.updateLicenseState(context.getLicenseState(MODULE_ID))

        super.setup(context)
    }

    override fun mountRouteHandlers(routes: RouteGroup) {
        FinsRouteHandler.mountRoutes(routes)
        NjRouteHandler(context, routes).mountRoutes()
    }

    override fun shutdown() {
        val bundle = BundleUtil.get()
        bundle.removeBundle("fins")
        bundle.removeBundle("omron")

        context.licenseManager.removeLicenseStateUpdateListener(MODULE_ID, OmronLicenseManager)
        super.shutdown()
    }

    override fun getDeviceTypes(): List<DeviceType> = listOf(
        FinsTcpDeviceType,
        FinsUdpDeviceType,
        DriverTypeAdapter(NjDriverType()),
    )

    override fun getMountedResourceFolder() = Optional.of("mounted")

    override fun isMakerEditionCompatible(): Boolean = true

    companion object {

        private const val MODULE_ID = "com.garvozo.opcua.drivers.omron"

        @JvmField
        val METRIC_REGISTRY = MetricRegistry()

        const val NJ_LOGGER_BASE = "drivers.omron.nj"

        /**
         * Logger names are prefixed with the module id, for example
         * "com.garvozo.opcua.drivers.omron.foo" for "foo".
         */
        fun getLogger(name: String): Logger = LoggerFactory.getLogger("$MODULE_ID.$name")

        // Running NJ driver instances, keyed by device name.
        private val njDriverInstances: MutableMap<String, NjDriver> = Maps.newConcurrentMap()

        @JvmStatic
        fun addDriverInstance(driver: NjDriver) {
            // If a second driver has the same device name, it replaces the first in the map.
            njDriverInstances[driver.deviceName] = driver
        }

        @JvmStatic
        fun removeDriverInstance(driver: NjDriver) {
            // The entry is removed by name only, so if another driver has since registered under
            // this name, that driver's entry is removed instead.
            njDriverInstances.remove(driver.deviceName)
        }

        @JvmStatic
        fun getDriverInstance(deviceName: String?): NjDriver? {
            // Returns null when no running driver is registered under that name.
            return njDriverInstances[deviceName]
        }
    }
}
