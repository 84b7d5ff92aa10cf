/*
 * Registers three device types with the gateway: FINS over TCP, FINS over UDP and NJ. It also
 * builds the migration strategies that turn legacy settings records of these types into device
 * resources. During setup it stores the gateway context, adds the "fins" and "omron" bundles,
 * hooks up the license listener and registers the web UI script; shutdown removes the bundles and
 * the listener again. The companion holds state shared across the module: the lateinit gateway
 * context and a concurrent registry of live NjDriver instances keyed by device name. Nothing may
 * read the context before setup has run.
 */
package com.garvozo.ignition.drivers.omron

import com.codahale.metrics.health.HealthCheck
import com.google.common.collect.Maps
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder
import com.garvozo.ignition.drivers.omron.fins.FinsTcpDevice
import com.garvozo.ignition.drivers.omron.fins.FinsTcpDeviceConfig
import com.garvozo.ignition.drivers.omron.fins.FinsUdpDevice
import com.garvozo.ignition.drivers.omron.fins.FinsUdpDeviceConfig
import com.garvozo.ignition.drivers.omron.fins.settings.FinsTcpDeviceSettings
import com.garvozo.ignition.drivers.omron.fins.settings.FinsUdpDeviceSettings
import com.garvozo.ignition.drivers.omron.nj.NjDriver
import com.garvozo.ignition.drivers.omron.nj.NjDriverConfig
import com.garvozo.ignition.drivers.omron.nj.NjDriverSettings
import com.garvozo.ignition.drivers.omron.nj.NjRouteHandler
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.config.ValidationErrors
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.MigrationContext
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.server.DriverExtensionPointAdapter
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm
import com.garvozo.ignition.gateway.web.nav.MenuAction
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo
import com.garvozo.ignition.gateway.web.nav.WebUiComponent
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule
import com.garvozo.xopc.driver.api.Driver
import com.garvozo.xopc.driver.api.DriverContext
import java.nio.file.Files
import java.util.Optional
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Module entry point; the gateway calls setup, then asks for extension points, routes and
 * migrations, and finally calls shutdown.
 */
class OmronModuleHook : AbstractDeviceModuleHook() {
    companion object {
        private const val MODULE_ID = "com.garvozo.opcua.drivers.omron"
        /**
         * Keyed by deviceName, so a second driver with the same name replaces the first. Removal
         * also goes by name, not identity, so it drops whatever driver is stored under that name
         * at the time.
         */
        private val njDriverInstances: MutableMap<String, NjDriver> = Maps.newConcurrentMap()
        const val NJ_LOGGER_BASE = "drivers.omron.nj"

        /**
         * Assigned only in setup; reading it earlier throws UninitializedPropertyAccessException.
         */
        internal lateinit var context: GatewayContext

        /**
         * With MODULE_ID filled in, the path becomes
         * "/res/com.garvozo.opcua.drivers.omron/js/web-ui/driver-omron.js". Setup registers this
         * module, and the "Addresses" menu action of every extension point below refers to it.
         */
        private val jsModule = SystemJsModule(
            MODULE_ID,
            "/res/$MODULE_ID/js/web-ui/driver-omron.js"
        )

        @JvmStatic
        fun addDriverInstance(driver: NjDriver) {
            njDriverInstances[driver.deviceName] = driver
        }

        @JvmStatic
        fun removeDriverInstance(driver: NjDriver) {
            njDriverInstances.remove(driver.deviceName)
        }

        @JvmStatic
        fun getDriverInstance(deviceName: String?): NjDriver? {
            // A null name returns null without a lookup; an unknown name also returns null.
            return deviceName?.let {
                njDriverInstances[it]
            }
        }

        fun getLogger(
            name: String
        ): Logger {
            // All module loggers are named under the module id. For example,
            // getLogger(NJ_LOGGER_BASE) gives
            // "com.garvozo.opcua.drivers.omron.drivers.omron.nj".
            return LoggerFactory.getLogger("$MODULE_ID.$name")
        }
    }
    /**
     * The context is stored first, so any later step that reads Companion.context already finds it
     * set. The base class setup runs last, after the module's bundles, license listener and script
     * are in place.
     */
    override fun setup(context: GatewayContext) {
        Companion.context = context

        // Name and description keys such as "fins.FinsTcpDeviceType.Name" and
        // "omron.NjDriverType.Name" carry these bundle prefixes.
        BundleUtil.get().addBundle("fins", javaClass, "fins")
        BundleUtil.get().addBundle("omron", javaClass, "omron")

        context.licenseManager.addLicenseStateUpdateListener(
            MODULE_ID,
            OmronLicenseManager
        )
        // The current license state is pushed once right away. This way OmronLicenseManager holds
        // a state before any update arrives through the listener.
        OmronLicenseManager.updateLicenseState(
            context.getLicenseState(MODULE_ID)
        )

        context.webResourceManager.systemJsModuleRegistry.add(jsModule)

        super.setup(context)
    }

    //region -- Web Routes --
    override fun mountRouteHandlers(routes: RouteGroup) {
        // The FINS routes go through a singleton call, while the NJ handler is built around the
        // route group and then mounted.
        FinsRouteHandler.mountRoutes(routes)
        NjRouteHandler(routes).mountRoutes()
    }
    //endregion

    override fun shutdown() {
        // Reverses setup: the bundles are removed under the same keys, and the listener is removed
        // with the same module id and object it was added with.
        BundleUtil.get().removeBundle("fins")
        BundleUtil.get().removeBundle("omron")

        context?.licenseManager?.removeLicenseStateUpdateListener(
            MODULE_ID,
            OmronLicenseManager
        )
    }

    /**
     * One extension point per device type; the two FINS types and NJ each use their own config
     * class.
     */
    override fun getDeviceExtensionPoints(): List<DeviceExtensionPoint<*>> = listOf(
        FinsTcpDeviceExtensionPoint,
        FinsUdpDeviceExtensionPoint,
        NjDeviceExtensionPoint
    )

    override fun getMountedResourceFolder(): Optional<String> = Optional.of("mounted")

    /**
     * Declares the module compatible with Maker Edition.
     */
    override fun isMakerEditionCompatible(): Boolean = true

    /**
     * Builds one strategy per device type, each keyed by that type's typeId, so that legacy
     * records of the type become device resources. The settings encoder maps each legacy settings
     * field to a dotted path in the new config. For example, HOSTNAME becomes
     * "connectivity.hostname", which places hostname inside a connectivity group. Each strategy
     * also has an augmenter that adds tag data to the resource.
     */
    override fun getRecordMigrationStrategies(): List<IdbMigrationStrategy> {
        val fins = ExtensionPointRecordMigrationStrategy.newBuilder(
            FinsTcpDeviceExtensionPoint.typeId()
        )
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(FinsTcpDeviceSettings.DEVICE_SETTINGS)
            .settingsMeta(FinsTcpDeviceSettings.META)
            .settingsEncoder { it.run {
                // The fields fall into three groups: connectivity, FINS addressing under
                // finsSettings, and request tuning under requestOptimization.
                withCustomFieldName(FinsTcpDeviceSettings.HOSTNAME, "connectivity.hostname")
                withCustomFieldName(FinsTcpDeviceSettings.PORT, "connectivity.port")
                withCustomFieldName(FinsTcpDeviceSettings.LOCAL_ADDRESS, "connectivity.localAddress")
                withCustomFieldName(FinsTcpDeviceSettings.TIMEOUT, "connectivity.timeout")

                withCustomFieldName(FinsTcpDeviceSettings.SOURCE_NETWORK, "finsSettings.sourceNetwork")
                withCustomFieldName(FinsTcpDeviceSettings.SOURCE_NODE, "finsSettings.sourceNode")
                withCustomFieldName(FinsTcpDeviceSettings.SOURCE_UNIT, "finsSettings.sourceUnit")
                withCustomFieldName(FinsTcpDeviceSettings.DESTINATION_NETWORK, "finsSettings.destinationNetwork")
                withCustomFieldName(FinsTcpDeviceSettings.DESTINATION_NODE, "finsSettings.destinationNode")
                withCustomFieldName(FinsTcpDeviceSettings.DESTINATION_UNIT, "finsSettings.destinationUnit")

                // TCP and UDP write the finsSettings and requestOptimization paths identically, so
                // both config classes share that part of their layout.
                withCustomFieldName(FinsTcpDeviceSettings.CONCURRENT_REQUESTS, "requestOptimization.concurrentRequests")
                withCustomFieldName(FinsTcpDeviceSettings.MAX_REQUEST_SIZE, "requestOptimization.maxRequestSize")
                withCustomFieldName(FinsTcpDeviceSettings.MAX_GAP_SIZE, "requestOptimization.maxGapSize")
                withCustomFieldName(FinsTcpDeviceSettings.WRITE_PRIORITY_RATIO, "requestOptimization.writePriorityRatio")
            } }
            .resourceMigrationAugmenter(FinsTagsMigrationStrategy())
            .build()

        val finsUdpMigrations = ExtensionPointRecordMigrationStrategy.newBuilder(
            FinsUdpDeviceExtensionPoint.typeId()
        )
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(FinsUdpDeviceSettings.DEVICE_SETTINGS)
            .settingsMeta(FinsUdpDeviceSettings.META)
            .settingsEncoder { it.run {
                // UDP connectivity differs from TCP: it uses bind and remote address/port pairs
                // instead of a single hostname and port.
                withCustomFieldName(FinsUdpDeviceSettings.BIND_ADDRESS, "connectivity.bindAddress")
                withCustomFieldName(FinsUdpDeviceSettings.BIND_PORT, "connectivity.bindPort")
                withCustomFieldName(FinsUdpDeviceSettings.REMOTE_ADDRESS, "connectivity.remoteAddress")
                withCustomFieldName(FinsUdpDeviceSettings.REMOTE_PORT, "connectivity.remotePort")
                withCustomFieldName(FinsUdpDeviceSettings.TIMEOUT, "connectivity.timeout")

                withCustomFieldName(FinsUdpDeviceSettings.SOURCE_NETWORK, "finsSettings.sourceNetwork")
                withCustomFieldName(FinsUdpDeviceSettings.SOURCE_NODE, "finsSettings.sourceNode")
                withCustomFieldName(FinsUdpDeviceSettings.SOURCE_UNIT, "finsSettings.sourceUnit")
                withCustomFieldName(FinsUdpDeviceSettings.DESTINATION_NETWORK, "finsSettings.destinationNetwork")
                withCustomFieldName(FinsUdpDeviceSettings.DESTINATION_NODE, "finsSettings.destinationNode")
                withCustomFieldName(FinsUdpDeviceSettings.DESTINATION_UNIT, "finsSettings.destinationUnit")

                withCustomFieldName(FinsUdpDeviceSettings.CONCURRENT_REQUESTS, "requestOptimization.concurrentRequests")
                withCustomFieldName(FinsUdpDeviceSettings.MAX_REQUEST_SIZE, "requestOptimization.maxRequestSize")
                withCustomFieldName(FinsUdpDeviceSettings.MAX_GAP_SIZE, "requestOptimization.maxGapSize")
                withCustomFieldName(FinsUdpDeviceSettings.WRITE_PRIORITY_RATIO, "requestOptimization.writePriorityRatio")
            } }.resourceMigrationAugmenter(FinsTagsMigrationStrategy())
            .build()

        val nj = ExtensionPointRecordMigrationStrategy.newBuilder(
            NjDeviceExtensionPoint.typeId()
        )
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(NjDriverSettings.DEVICE_SETTINGS)
            .settingsMeta(NjDriverSettings.META)
            .settingsEncoder { it.run {
                // NJ has no port field; everything beyond hostname, local address and timeout goes
                // under "advanced".
                withCustomFieldName(NjDriverSettings.HOSTNAME, "connectivity.hostname")
                withCustomFieldName(NjDriverSettings.LOCAL_ADDRESS, "connectivity.localAddress")
                withCustomFieldName(NjDriverSettings.TIMEOUT, "connectivity.timeout")
                withCustomFieldName(NjDriverSettings.CONNECTION_SIZE, "advanced.connectionSize")
                withCustomFieldName(NjDriverSettings.DATE_TIME_OFFSET_HOURS, "advanced.dateTimeOffsetHours")
                withCustomFieldName(NjDriverSettings.SLOT_NUMBER, "advanced.slotNumber")
                // The legacy field is CONCURRENCY, but its new path ends in concurrentRequests,
                // matching the name used by the FINS types.
                withCustomFieldName(NjDriverSettings.CONCURRENCY, "advanced.concurrentRequests")

                //tagMap migrated via tags.tsv import
                ignoreField(NjDriverSettings.TAG_MAP)
            } }
            .resourceMigrationAugmenter(NjTagsMigration())
            .build()

        // All three strategies share the same resource type and profile meta. Only the type id,
        // settings meta, field mapping and augmenter differ between them.
        return mutableListOf(
            fins,
            finsUdpMigrations,
            nj
        )
    }

    /**
     * Used by both FINS strategies. It copies a legacy tags.csv from the gateway data directory
     * into the migrated resource. For a device named "Press1", the path is
     * <dataDir>/opcua/devices/Press1/tags.csv. If the file is missing, the resource gets no tag
     * data and no error is raised.
     */
    class FinsTagsMigrationStrategy : ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {
        override fun augment(
            context: MigrationContext,
            profileRecord: PersistentRecord,
            settingsRecord: PersistentRecord?,
            resourceBuilder: ResourceBuilder
        ) {
            // The cast throws ClassCastException if the profile record is of another type. Only
            // the record's name is used, to locate the device folder.
            val record = profileRecord as DeviceSettingsRecord

            val deviceFolderPath = context.systemManager.dataDir.toPath()
                .resolve("opcua")
                .resolve("devices")
                .resolve(record.name)
            val tagsFilePath = deviceFolderPath.resolve("tags.csv")

            // The file check alone would already imply the folder exists. If either check fails,
            // the step is skipped.
            if (Files.exists(deviceFolderPath) && Files.exists(tagsFilePath)) {
                // The whole file is read into memory, and its bytes are stored unchanged under the
                // same file name.
                val tagsFileBytes = tagsFilePath.toFile().readBytes()
                resourceBuilder.putData("tags.csv", tagsFileBytes)
            }
        }
    }

    /**
     * Used by the NJ strategy. Instead of reading a file, it takes the tag map stored in the
     * legacy settings record and writes it as tags.tsv. This is why the encoder ignores TAG_MAP.
     */
    class NjTagsMigration : ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {
        override fun augment(
            context: MigrationContext,
            profileRecord: PersistentRecord,
            settingsRecord: PersistentRecord?,
            resourceBuilder: ResourceBuilder
        ) {
            val record = profileRecord as DeviceSettingsRecord
            // A null settingsRecord or a record of another type fails this cast.
            val settings = settingsRecord as NjDriverSettings

            val tagMap = settings.tagMap

            // A null or empty tag map adds nothing, so the migrated resource then has no tags.tsv.
            if (!tagMap.isNullOrEmpty()) {
                resourceBuilder.putData("tags.tsv", tagMap)
            }
        }
    }

    /**
     * The type id string is repeated in the web form below; both places must agree. Name and
     * description are bundle keys with the "fins" prefix.
     */
    object FinsTcpDeviceExtensionPoint : DeviceExtensionPoint<FinsTcpDeviceConfig>(
        "com.garvozo.FinsTcpDeviceType",
        "fins.FinsTcpDeviceType.Name",
        "fins.FinsTcpDeviceType.Desc",
        FinsTcpDeviceConfig::class.java
    ) {
        override fun createDevice(
            context: DeviceContext,
            profileConfig: DeviceProfileConfig,
            deviceConfig: FinsTcpDeviceConfig?
        ): Device {
            // The !! throws NullPointerException when no config is supplied.
            return FinsTcpDevice(context, deviceConfig!!)
        }

        public override fun defaultSettings(): Optional<FinsTcpDeviceConfig> {
            return Optional.of(FinsTcpDeviceConfig.DEFAULT)
        }

        /**
         * When the settings or the error builder is null, validation is skipped and no error is
         * reported.
         */
        override fun validate(settings: FinsTcpDeviceConfig?, errors: ValidationErrors.Builder?) {
            if (settings != null && errors != null) {
                settings.validate(errors)
            }
        }

        public override fun settingsType(): Optional<Class<FinsTcpDeviceConfig>> {
            return Optional.of(FinsTcpDeviceConfig::class.java)
        }

        /**
         * The form combines the profile schema with the FINS TCP config schema. The component type
         * argument is not used.
         */
        public override fun getWebUiComponent(type: ExtensionPoint.ComponentType?): Optional<WebUiComponent> {
            return Optional.of(
                ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "FINS TCP Device",
                    "com.garvozo.FinsTcpDeviceType",
                    SchemaUtil.fromType(DeviceProfileConfig::class.java),
                    SchemaUtil.fromType(FinsTcpDeviceConfig::class.java)
                )
            )
        }

        /**
         * "Addresses" opens the DeviceConfiguration component from jsModule; "View Details" passes
         * no module for DeviceDetails.
         */
        override fun getMenuActions(): List<MenuAction> {
            return listOf(
                MenuAction(
                    "Addresses",
                    "Address Configuration",
                    ReactComponentInfo("DeviceConfiguration", jsModule)
                ),
                MenuAction("View Details", "View device details.", ReactComponentInfo("DeviceDetails", null)),
            )
        }

        /**
         * Healthy only when the status equals "Connected" ignoring case. For example, "CONNECTED"
         * is healthy, while "Connecting" or "Disconnected" is unhealthy. The status text becomes
         * the result message in both cases.
         */
        override fun healthCheck(device: Device, deviceName: String): HealthCheck.Result {
            val status = device.status
            return if ("Connected".equals(status, ignoreCase = true)) {
                HealthCheck.Result.healthy(status)
            } else {
                HealthCheck.Result.unhealthy(status)
            }
        }

        /**
         * Metrics come only from a FinsTcpDevice; any other device yields an empty Optional.
         */
        override fun getSamplingMetrics(device: Device, deviceName: String): Optional<SamplingMetrics> =
            if (device is FinsTcpDevice) device.getSamplingMetrics() else Optional.empty()
    }

    /**
     * Mirrors the TCP extension point with the UDP device and config types. This type overrides no
     * sampling metrics.
     */
    object FinsUdpDeviceExtensionPoint : DeviceExtensionPoint<FinsUdpDeviceConfig>(
        "com.garvozo.FinsUdpDeviceType",
        "fins.FinsUdpDeviceType.Name",
        "fins.FinsUdpDeviceType.Desc",
        FinsUdpDeviceConfig::class.java
    ) {
        override fun createDevice(
            context: DeviceContext,
            profileConfig: DeviceProfileConfig,
            deviceConfig: FinsUdpDeviceConfig?
        ): Device {
            // The !! throws NullPointerException when no config is supplied.
            return FinsUdpDevice(context, deviceConfig!!)
        }

        public override fun defaultSettings(): Optional<FinsUdpDeviceConfig> {
            return Optional.of(FinsUdpDeviceConfig.DEFAULT)
        }

        /**
         * Skips validation when either argument is null.
         */
        override fun validate(settings: FinsUdpDeviceConfig?, errors: ValidationErrors.Builder?) {
            if (settings != null && errors != null) {
                settings.validate(errors)
            }
        }

        public override fun settingsType(): Optional<Class<FinsUdpDeviceConfig>> {
            return Optional.of(FinsUdpDeviceConfig::class.java)
        }

        /**
         * The form's type id must match the one passed to the constructor above.
         */
        public override fun getWebUiComponent(type: ExtensionPoint.ComponentType?): Optional<WebUiComponent> {
            return Optional.of(
                ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "FINS UDP Device",
                    "com.garvozo.FinsUdpDeviceType",
                    SchemaUtil.fromType(DeviceProfileConfig::class.java),
                    SchemaUtil.fromType(FinsUdpDeviceConfig::class.java)
                )
            )
        }

        override fun getMenuActions(): List<MenuAction> {
            return listOf(
                MenuAction(
                    "Addresses",
                    "Address Configuration",
                    ReactComponentInfo("DeviceConfiguration", jsModule)
                ),
                MenuAction("View Details", "View device details.", ReactComponentInfo("DeviceDetails", null)),
            )
        }

        /**
         * The UDP device counts as healthy only when its status reads "Bound" ignoring case. Any
         * other status, including "Connected", is unhealthy.
         */
        override fun healthCheck(device: Device, deviceName: String): HealthCheck.Result {
            val status = device.status
            return if ("Bound".equals(status, ignoreCase = true)) {
                HealthCheck.Result.healthy(status)
            } else {
                HealthCheck.Result.unhealthy(status)
            }
        }
    }

    /**
     * Built on DriverExtensionPointAdapter, so this type creates a Driver from a DriverContext
     * rather than a Device. Name and description come from the "omron" bundle.
     */
    object NjDeviceExtensionPoint : DriverExtensionPointAdapter<NjDriverConfig>(
        "com.garvozo.omron.NjDriver",
        "omron.NjDriverType.Name",
        "omron.NjDriverType.Description",
        NjDriverConfig::class.java
    ) {
        override fun createDriver(
            context: DriverContext,
            profileConfig: DeviceProfileConfig,
            deviceConfig: NjDriverConfig
        ): Driver {
            // Unlike the FINS types, the config parameter here is non-null, so no null assertion
            // is needed.
            return NjDriver(context, deviceConfig)
        }

        public override fun defaultSettings(): Optional<NjDriverConfig> {
            return Optional.of(NjDriverConfig.DEFAULT)
        }

        /**
         * Skips validation when either argument is null.
         */
        override fun validate(settings: NjDriverConfig?, errors: ValidationErrors.Builder?) {
            if (settings != null && errors != null) {
                settings.validate(errors)
            }
        }

        public override fun settingsType(): Optional<Class<NjDriverConfig>> {
            return Optional.of(NjDriverConfig::class.java)
        }

        /**
         * Only the NJ form passes the extra "ADVANCED" set; its migrated settings are the ones
         * placed under "advanced".
         */
        public override fun getWebUiComponent(type: ExtensionPoint.ComponentType?): Optional<WebUiComponent> {
            return Optional.of(
                ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "NJ Device",
                    "com.garvozo.omron.NjDriver",
                    SchemaUtil.fromType(DeviceProfileConfig::class.java),
                    SchemaUtil.fromType(NjDriverConfig::class.java),
                    setOf("ADVANCED")
                )
            )
        }

        /**
         * The NJ address editor uses its own component, DeviceConfigurationNj, from the same
         * jsModule.
         */
        override fun getMenuActions(): List<MenuAction> {
            return listOf(
                MenuAction(
                    "Addresses",
                    "Address Configuration",
                    ReactComponentInfo("DeviceConfigurationNj", jsModule)
                ),
                MenuAction("View Details", "View device details.", ReactComponentInfo("DeviceDetails", null)),
            )
        }

        /**
         * Same rule as FINS TCP: only a case-insensitive "Connected" counts as healthy.
         */
        override fun healthCheck(device: Device, deviceName: String): HealthCheck.Result {
            val status = device.status
            return if ("Connected".equals(status, ignoreCase = true)) {
                HealthCheck.Result.healthy(status)
            } else {
                HealthCheck.Result.unhealthy(status)
            }
        }
    }
}
