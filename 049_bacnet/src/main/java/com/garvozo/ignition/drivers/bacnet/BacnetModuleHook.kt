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
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpLocalDeviceSettings
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.web.components.RecordActionTable
import com.garvozo.ignition.gateway.web.models.ConfigCategory
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab
import com.garvozo.ignition.gateway.web.models.IConfigTab
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import org.apache.commons.lang3.tuple.Pair
import kotlin.system.exitProcess

class BacnetModuleHook : AbstractDeviceModuleHook() {
    private lateinit var bacnetNamespace: BacnetNamespace

    override fun setup(context: GatewayContext) {
        // A null module counts as a mismatch too, since the safe call yields null and null is
        // never this hook.
        val taggedModule = context.moduleManager.getModule(MODULE_ID)

        if (taggedModule?.hook != this) {
            // halt when this hook isn't the one registered under MODULE_ID
            exitProcess(0)
        } else {
            // context is lateinit, so any read before this assignment throws; it is set only once
            // the hook is confirmed as the registered one.
            Companion.context = context
        }

        BundleUtil.get().addBundle("bacnet", javaClass, "bacnet")

        // Brings the stored local device settings in line with META before the namespace and the
        // base hook are set up.
        context.schemaUpdater.updatePersistentRecords(BacnetIpLocalDeviceSettings.META)

        // Needs OpcUaModule.server to exist at setup; the namespace is released again in
        // shutdown().
        bacnetNamespace = BacnetNamespace.create(OpcUaModule.server.server)

        super.setup(context)
    }

    override fun startup(activationState: LicenseState) {
        // Local devices start before the base hook and stop after it in shutdown().
        LocalDeviceManager.startup()

        super.startup(activationState)
    }

    override fun shutdown() {
        // The base hook stops first; the bundle, namespace and local devices are then torn down,
        // the reverse of setup and startup.
        super.shutdown()

        BundleUtil.get().removeBundle("bacnet")
        bacnetNamespace.shutdown()
        LocalDeviceManager.shutdown()
    }

    override fun initializeScriptManager(manager: ScriptManager) {
        // Only the top-level module gets a doc provider; the type and enum modules are registered
        // as plain objects.
        manager.addScriptModule("system.bacnet", BacnetScriptingFunctions(), PropertiesFileDocProvider())
        manager.addScriptModule("system.bacnet.primitive", BacnetPrimitiveTypes)
        manager.addScriptModule("system.bacnet.enumerated", BacnetEnumeratedTypes)
        manager.addScriptModule("system.bacnet.constructed", BacnetConstructedTypes)
        manager.addScriptModule("system.bacnet.enums", BacnetEnums)
    }

    override fun getDeviceTypes(): List<DeviceType> {
        return listOf(BacnetIpDeviceType)
    }

    override fun getConfigPanels(): List<IConfigTab> {
        return listOf(BACNET_CONFIG_TAB)
    }

    override fun getConfigCategories(): List<ConfigCategory> {
        return listOf(BACNET_CONFIG_CATEGORY)
    }

    /**
     * Lists BacnetIpLocalDeviceSettings records and shares its menu entry with BACNET_CONFIG_TAB.
     */
    class BacnetLocalDevicePage(configPage: IConfigPage) : RecordActionTable<BacnetIpLocalDeviceSettings>(configPage) {
        override fun getMenuLocation(): Pair<String, String> {
            return BACNET_CONFIG_TAB.menuLocation
        }

        override fun getRecordMeta(): RecordMeta<BacnetIpLocalDeviceSettings> {
            return BacnetIpLocalDeviceSettings.META
        }
    }

    companion object {
        private const val MODULE_ID = "com.garvozo.opcua.drivers.bacnet"

        private val BACNET_CONFIG_CATEGORY =
            ConfigCategory("bacnet", "bacnet.config.MenuTitle", 610)

        /**
         * Uses BACNET_CONFIG_CATEGORY, so that property must stay declared above this one.
         */
        private val BACNET_CONFIG_TAB: IConfigTab =
            DefaultConfigTab.builder()
                .category(BACNET_CONFIG_CATEGORY)
                .name("Local Devices")
                .i18n("bacnet.config.devices.MenuTitle")
                .page(BacnetLocalDevicePage::class.java)
                .terms("bacnet", "device", "local device")
                .build()

        internal lateinit var context: GatewayContext

        // BACnet vendor ID used by Inductive Automation
        const val IA_BACNET_VENDOR_ID = 0x04CE
    }
}
