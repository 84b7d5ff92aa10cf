/*
 * Connects the BACnet driver to the gateway. Setup first checks that this hook is the module
 * registered under MODULE_ID and keeps the gateway context in the companion for shared use. It
 * then adds the bundle, registers the local device resource type and creates the namespace, and
 * only after that runs the base setup. Startup brings up the local device manager before the base
 * startup, and shutdown runs the base shutdown first. The hook also adds the scripting modules and
 * offers a single device type.
 */
package com.garvozo.ignition.drivers.bacnet

import com.digitalpetri.opcua.models.bacnet.BacnetNamespace
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
import com.garvozo.ignition.drivers.bacnet.scripting.BacnetScriptingFunctions
import com.garvozo.ignition.drivers.bacnet.scripting.enums.BacnetEnums
import com.garvozo.ignition.drivers.bacnet.scripting.types.BacnetConstructedTypes
import com.garvozo.ignition.drivers.bacnet.scripting.types.BacnetEnumeratedTypes
import com.garvozo.ignition.drivers.bacnet.scripting.types.BacnetPrimitiveTypes
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm
import com.garvozo.ignition.gateway.web.nav.WebUiComponent
import java.util.Optional

class BacnetModuleHook : AbstractDeviceModuleHook() {
    private lateinit var bacnetNamespace: BacnetNamespace

    override fun setup(context: GatewayContext) {
        val taggedModule = context.moduleManager.getModule(MODULE_ID)

        if (taggedModule?.hook != this) {
            // fail setup when this hook isn't the one registered under MODULE_ID
            throw IllegalStateException("This hook is not the registered bacnet module hook.")
        } else {
            // The context is stored only after the identity check passes, and code that reads this
            // lateinit property before setup throws UninitializedPropertyAccessException.
            Companion.context = context
        }

        BundleUtil.get().addBundle("bacnet", javaClass, "bacnet")

        // The local device resource type is registered before the namespace and the base hook are
        // set up.
        context.configurationManager.resourceTypeMetaRegistry.register(BacnetIpLocalDeviceConfig.META)

        // The namespace is built on the server held by OpcUaModule, so that server must exist when
        // setup runs.
        bacnetNamespace = BacnetNamespace.create(OpcUaModule.server.server)

        super.setup(context)
    }

    override fun startup(activationState: LicenseState) {
        // The local device manager starts before the base startup runs.
        LocalDeviceManager.startup()

        super.startup(activationState)
    }

    override fun shutdown() {
        // The base shutdown runs first, then the bundle, namespace and local devices are released.
        // Calling shutdown without a prior setup fails, because bacnetNamespace is lateinit.
        super.shutdown()

        BundleUtil.get().removeBundle("bacnet")
        bacnetNamespace.shutdown()
        LocalDeviceManager.shutdown()
    }

    override fun initializeScriptManager(manager: ScriptManager) {
        // Only the top-level system.bacnet module gets a documentation provider; the four type and
        // enum modules are registered as plain objects.
        manager.addScriptModule("system.bacnet", BacnetScriptingFunctions(), PropertiesFileDocProvider())
        manager.addScriptModule("system.bacnet.primitive", BacnetPrimitiveTypes)
        manager.addScriptModule("system.bacnet.enumerated", BacnetEnumeratedTypes)
        manager.addScriptModule("system.bacnet.constructed", BacnetConstructedTypes)
        manager.addScriptModule("system.bacnet.enums", BacnetEnums)
    }

    override fun getDeviceExtensionPoints(): List<DeviceExtensionPoint<*>> {
        // The single BACnet/IP remote device type is the only extension point this hook offers.
        return listOf(BacnetIpDeviceExtensionPoint)
    }

    /**
     * The BACnet/IP remote device; its settings name the local device it talks through.
     */
    object BacnetIpDeviceExtensionPoint : DeviceExtensionPoint<BacnetIpRemoteDeviceConfig>(
        "com.garvozo.BacnetIpDeviceType",
        "bacnet.BacnetIpDeviceType.Name",
        "bacnet.BacnetIpDeviceType.Desc",
        BacnetIpRemoteDeviceConfig::class.java
    ) {
        /**
         * A null device config throws NullPointerException here through the non-null assertion
         * instead of creating a device.
         */
        override fun createDevice(
            context: DeviceContext,
            profileConfig: DeviceProfileConfig,
            deviceConfig: BacnetIpRemoteDeviceConfig?
        ) = BacnetIpDevice(context, deviceConfig!!)

        /**
         * The component type argument is ignored, and the same form is returned every time. It is
         * built from the profile and device config schemas.
         */
        override fun getWebUiComponent(type: ExtensionPoint.ComponentType?): Optional<WebUiComponent> {
            return Optional.of(
                ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "BACnet/IP Device",
                    typeId(),
                    SchemaUtil.fromType(DeviceProfileConfig::class.java),
                    SchemaUtil.fromType(BacnetIpRemoteDeviceConfig::class.java)
                )
            )
        }

        /**
         * The default settings come from BacnetIpRemoteDeviceConfig.Default.
         */
        override fun defaultSettings() = Optional.of(BacnetIpRemoteDeviceConfig.Default)
    }

    companion object {
        /**
         * Setup compares the hook registered under this id with itself, so the id must match the
         * module's registered id.
         */
        private const val MODULE_ID = "com.garvozo.opcua.drivers.bacnet"

        /**
         * This is assigned in setup once the hook check succeeds.
         */
        internal lateinit var context: GatewayContext

        // BACnet vendor ID used by Inductive Automation
        const val IA_BACNET_VENDOR_ID = 0x04CE
    }
}
