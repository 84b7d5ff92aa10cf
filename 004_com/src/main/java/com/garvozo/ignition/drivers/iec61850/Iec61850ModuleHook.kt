/*
 * Wires an IEC 61850 client driver into the gateway. Setup registers the web UI module, resource
 * bundle, license listener, record schemas and a settings record listener, then starts the native
 * 61850 library, routes its trace callbacks into a shared event bus and only then hands over to
 * the base device hook. Shutdown undoes these registrations and stops the native library only if
 * it was started. The nested extension point builds devices, forms, validation and health checks,
 * the migration strategy converts legacy settings records, and trace events flow from the native
 * callback through TraceEventBusImpl to listeners filtered by connection name.
 */
package com.garvozo.ignition.drivers.iec61850

import com.codahale.metrics.health.HealthCheck
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.ACCESS_POINT_NAME
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.AUTHENTICATION_ENABLED
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.AUTHENTICATION_PASSWORD
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.CLIENT_AE_QUALIFIER
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.CLIENT_AP_TITLE
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.CLIENT_PSEL
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.CLIENT_SSEL
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.CLIENT_TSEL
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.DEVICE_SETTINGS
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.HOSTNAME
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.IED_NAME
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.META
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.PORT
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.REQUEST_TIMEOUT
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.SERVER_AE_QUALIFIER
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.SERVER_AP_TITLE
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.SERVER_PSEL
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.SERVER_SSEL
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.SERVER_TSEL
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.USE_CONFIGURED_HOSTNAME
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.USE_CONFIGURED_OSI_PARAMS
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.USE_REPORT_TIMESTAMP
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceSettings.Companion.USE_SCD_FILE
import com.garvozo.ignition.drivers.iec61850.scripting.Iec61850ScriptingFunctions
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.config.ValidationErrors
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.MigrationContext
import com.garvozo.ignition.gateway.config.migration.NoOpMigrationStrategy
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm
import com.garvozo.ignition.gateway.web.nav.MenuAction
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo
import com.garvozo.ignition.gateway.web.nav.WebUiComponent
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule
import com.weldarex.iec61850.TMW61850Library
import com.weldarex.iec61850.TMWBaseEvents
import com.weldarex.iec61850.TMWBaseLibrary
import com.weldarex.iec61850.TMWBaseLibrary.TraceCategory
import com.weldarex.iec61850.TMWBaseLibrary.TraceLevel
import java.nio.file.Files
import java.util.Optional
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.eclipse.milo.opcua.stack.core.util.ExecutionQueue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Iec61850ModuleHook : AbstractDeviceModuleHook() {
    /**
     * Logs from the hook itself, such as the unsupported-platform warning.
     */
    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Set only after the native library has started and the trace events are registered, so
     * shutdown tears the library down only when setup got that far.
     */
    private val nativeLibrariesLoaded = AtomicBoolean()
    /**
     * Assigned in setup before the native library work, and removed from the settings record
     * metadata in shutdown.
     */
    private lateinit var recordListener: IRecordListener<DeviceSettingsRecord>

    /**
     * If setup gets past the identity check, a platform that is not supported for the native
     * library is logged as a warning rather than thrown. In that case super.setup is never called,
     * and nativeLibrariesLoaded stays false. Any other exception from creating the temp directory
     * or loading the library propagates to the caller.
     */
    override fun setup(context: GatewayContext) {
        val currentModule = context.moduleManager.getModule(MODULE_ID)
        // Setup goes on only when the module manager's registered hook for MODULE_ID is this exact
        // instance (identity, not equality). Any other instance, or no module found, fails setup
        // before anything below runs.
        if (currentModule?.hook !== this) {
            throw IllegalStateException("This hook is not the registered iec61850 module hook.")
        }

        context.webResourceManager.systemJsModuleRegistry.add(jsModule)
        BundleUtil.get().addBundle("Iec61850", javaClass, "Iec61850")
        context.licenseManager.addLicenseStateUpdateListener(MODULE_ID, LicenseManager)
        // Pushes the current license state once, because the listener added above only reacts to
        // later updates.
        LicenseManager.updateLicenseState(context.getLicenseState(MODULE_ID))

        context.schemaUpdater.updatePersistentRecords(
            Iec61850DeviceSettings.META,
            Iec61850ReportEntryIds.META
        )

        recordListener = DeviceReportEntryIdsCleaner(context)
        DeviceSettingsRecord.META.addRecordListener(recordListener)

        try {
            // Native libraries are extracted into a fresh temp directory under the gateway's temp
            // dir, with a name starting with "iec61850".
            val nativeLibTempDirPath = Files.createTempDirectory(context.systemManager.tempDir.toPath(), "iec61850")
            NativeLoader.load(nativeLibTempDirPath)

            // The library is started before the trace events object is registered. The first use
            // of traceEventBus here creates the shared lazy instance.
            TMW61850Library.StartLibrary(true)
            TMWBaseLibrary.RegisterTMWBaseEvents(traceEventBus)
            nativeLibrariesLoaded.set(true)

            // The base hook is set up last, so devices can only be created after the native
            // library is running.
            super.setup(context)
        } catch (e: NativeLoader.PlatformNotSupportedException) {
            logger.warn("61850 MMS Client Driver is not supported on this platform", e)
        }
    }

    /**
     * Trace callbacks are cleared by registering null before the library shuts down. This runs
     * before super.shutdown, while the base hook's state is still in place.
     */
    override fun shutdown() {
        BundleUtil.get().removeBundle("Iec61850")
        context?.licenseManager?.removeLicenseStateUpdateListener(MODULE_ID, LicenseManager)
        DeviceSettingsRecord.META.removeRecordListener(recordListener)
        if (nativeLibrariesLoaded.get()) {
            TMWBaseLibrary.RegisterTMWBaseEvents(null)
            TMW61850Library.ShutdownLibrary()
        }

        super.shutdown()
    }

    /**
     * Exactly one device type is offered by this module.
     */
    override fun getDeviceExtensionPoints(): List<DeviceExtensionPoint<*>> = listOf(Iec61850DeviceExtensionPoint)

    override fun initializeScriptManager(manager: ScriptManager) {
        // Exposes the scripting functions under the system.iec61850 namespace, with docs from a
        // properties file.
        manager.addScriptModule("system.iec61850", Iec61850ScriptingFunctions(), PropertiesFileDocProvider())
    }

    override fun mountRouteHandlers(routes: RouteGroup) {
        mount61850Routes(routes)
    }

    override fun getMountedResourceFolder() = Optional.of("mounted")

    /**
     * Returns two strategies. The first moves legacy IEC 61850 device records into device
     * resources, and the second carries the report entry ids table over without changes.
     */
    override fun getRecordMigrationStrategies(): List<IdbMigrationStrategy> {
        return listOf(
            ExtensionPointRecordMigrationStrategy
                .newBuilder(Iec61850DeviceExtensionPoint.typeId())
                .profileMeta(DeviceSettingsRecord.META)
                .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
                .settingsRecordForeignKey(DEVICE_SETTINGS)
                .settingsMeta(META)
                .settingsEncoder {
                    // The authentication-enabled flag is dropped from the migrated settings. Every
                    // other listed field is renamed into a grouped path, for example HOSTNAME
                    // becomes connectivity.hostname and SERVER_TSEL becomes serverParameters.tSel.
                    it.ignoreField(AUTHENTICATION_ENABLED)
                    it.withCustomFieldName(HOSTNAME, "connectivity.hostname")
                    it.withCustomFieldName(PORT, "connectivity.port")
                    it.withCustomFieldName(REQUEST_TIMEOUT, "connectivity.requestTimeout")
                    it.withCustomFieldName(USE_SCD_FILE, "scd.useScdFile")
                    it.withCustomFieldName(USE_CONFIGURED_HOSTNAME, "scd.useConfiguredHostname")
                    it.withCustomFieldName(USE_CONFIGURED_OSI_PARAMS, "scd.useConfiguredOsiParams")
                    it.withCustomFieldName(IED_NAME, "scd.iedName")
                    it.withCustomFieldName(ACCESS_POINT_NAME, "scd.accessPointName")
                    it.withCustomFieldName(CLIENT_AE_QUALIFIER, "clientParameters.aeQualifier")
                    it.withCustomFieldName(CLIENT_AP_TITLE, "clientParameters.apTitle")
                    it.withCustomFieldName(CLIENT_PSEL, "clientParameters.pSel")
                    it.withCustomFieldName(CLIENT_SSEL, "clientParameters.sSel")
                    it.withCustomFieldName(CLIENT_TSEL, "clientParameters.tSel")
                    it.withCustomFieldName(SERVER_AE_QUALIFIER, "serverParameters.aeQualifier")
                    it.withCustomFieldName(SERVER_AP_TITLE, "serverParameters.apTitle")
                    it.withCustomFieldName(SERVER_PSEL, "serverParameters.pSel")
                    it.withCustomFieldName(SERVER_SSEL, "serverParameters.sSel")
                    it.withCustomFieldName(SERVER_TSEL, "serverParameters.tSel")
                    it.withCustomFieldName(USE_REPORT_TIMESTAMP, "advanced.useReportTimestamp")
                    it.withCustomFieldName(AUTHENTICATION_PASSWORD, "advanced.password")
                }
                .resourceMigrationAugmenter(ModelScdFileMigration())
                .build(),
            NoOpMigrationStrategy(Iec61850ReportEntryIds.META)
        )
    }

    /**
     * Adds the device's SCD model file, when one is on disk, to the resource being built during
     * migration.
     */
    private class ModelScdFileMigration : ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {
        override fun augment(
            context: MigrationContext,
            profileRecord: PersistentRecord,
            settingsRecord: PersistentRecord?,
            resourceBuilder: ResourceBuilder
        ) {
            // For a device named Sub1, this resolves to <dataDir>/opcua/devices/Sub1/model.scd.
            // The cast throws if the profile record is not a DeviceSettingsRecord.
            val modelScdPath = with(context.systemManager) {
                dataDir.toPath()
                    .resolve("opcua")
                    .resolve("devices")
                    .resolve((profileRecord as DeviceSettingsRecord).name)
                    .resolve("model.scd")
            }

            // When the file is absent the resource gets no model.scd entry, and migration goes on.
            // When it is present, its whole content is read into memory and stored under the key
            // model.scd.
            if (Files.exists(modelScdPath)) {
                resourceBuilder.putData("model.scd", Files.readAllBytes(modelScdPath))
            }
        }
    }

    /**
     * Pairs the device type id with bundle keys for its name and description and binds it to
     * Iec61850DeviceConfig.
     */
    object Iec61850DeviceExtensionPoint : DeviceExtensionPoint<Iec61850DeviceConfig>(
        "com.garvozo.Iec61850DeviceType",
        "Iec61850.Iec61850DeviceType.Name",
        "Iec61850.Iec61850DeviceType.Desc",
        Iec61850DeviceConfig::class.java
    ) {
        /**
         * A null deviceConfig fails here with a NullPointerException, because of the non-null
         * assertion.
         */
        override fun createDevice(
            context: DeviceContext,
            profileConfig: DeviceProfileConfig,
            deviceConfig: Iec61850DeviceConfig?,
        ) = Iec61850Device(context, deviceConfig!!)

        /**
         * Builds the edit form from schemas generated from the profile and device config classes.
         * It passes four section titles along with the module id.
         */
        override fun getWebUiComponent(type: ExtensionPoint.ComponentType?): Optional<WebUiComponent> {
            val profileSchema = SchemaUtil.fromType(DeviceProfileConfig::class.java)
            val configSchema = SchemaUtil.fromType(Iec61850DeviceConfig::class.java)
            return Optional.of(
                ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "IEC 61850 Device",
                    MODULE_ID,
                    profileSchema,
                    configSchema,
                    setOf(
                        "SCD FILE SETTING",
                        "ADVANCED CLIENT OSI PARAMETERS",
                        "ADVANCED SERVER OSI PARAMETERS",
                        "MISC. ADVANCED SETTINGS"
                    )
                )
            )
        }

        /**
         * Adds a single "Manage SCD File" action that opens the IecConfig component from the same
         * JS module that setup registers.
         */
        override fun getMenuActions(): List<MenuAction> {
            return listOf(
                MenuAction(
                    "Manage SCD File",
                    "Config Settings",
                    ReactComponentInfo("IecConfig", jsModule)
                )
            )
        }

        /**
         * A null config or null error builder skips validation silently, with no errors added.
         * Otherwise the config checks itself.
         */
        override fun validate(config: Iec61850DeviceConfig?, errors: ValidationErrors.Builder?) {
            if (errors == null || config == null) {
                return
            }
            config.validate(errors)
        }

        override fun defaultSettings() = Optional.of(Iec61850DeviceConfig.DEFAULT)

        /**
         * A device counts as healthy only when its status equals "Connected", ignoring case. For
         * example, "CONNECTED" is healthy while "Connecting" is unhealthy, and the status text
         * goes into either result.
         */
        override fun healthCheck(device: Device, deviceName: String): HealthCheck.Result {
            val status = device.status
            return if ("Connected".equals(status, ignoreCase = true))
                HealthCheck.Result.healthy(status)
            else
                HealthCheck.Result.unhealthy(status)
        }
    }

    /**
     * Receives trace callbacks from the native library and fans them out to registered listeners
     * off the calling thread.
     */
    internal class TraceEventBusImpl : TMWBaseEvents(), TraceEventBus {
        private val logger: Logger = LoggerFactory.getLogger(javaClass)
        /**
         * ExecutionQueue runs the submitted tasks one at a time, in submission order, on the
         * shared executor. So listeners see trace events in the order they arrived.
         */
        private val executionQueue: ExecutionQueue = ExecutionQueue(OpcUa.SHARED_EXECUTOR)
        /**
         * Copy-on-write lets listeners be added or removed while a dispatch is in progress. Each
         * loop iterates the snapshot taken when it started, so a listener removed mid-dispatch can
         * still get that event.
         */
        private val listeners: CopyOnWriteArrayList<TraceEventListener> = CopyOnWriteArrayList()

        override fun OnTrace(
            connectionName: String?,
            traceLevel: TraceLevel,
            traceCategory: TraceCategory,
            msg: String?
        ) {
            // Every trace is logged at debug level, before the listeners are notified and whether
            // or not any are registered.
            logger.debug(
                "OnTrace " +
                    "connectionName = [$connectionName], " +
                    "traceLevel = [$traceLevel], " +
                    "traceCategory = [$traceCategory], " +
                    "msg = [$msg]"
            )

            executionQueue.submit {
                for (listener in listeners) {
                    listener.onTraceEvent(connectionName, traceLevel, traceCategory, msg)
                }
            }
        }

        override fun addTraceEventListener(listener: TraceEventListener) {
            // Duplicates are not rejected, so a listener added twice is notified twice per event.
            // Each remove deletes one occurrence.
            listeners.add(listener)
        }

        override fun removeTraceEventListener(listener: TraceEventListener) {
            listeners.remove(listener)
        }
    }

    /**
     * Passes on only the events for one connection. With includeUnknown, which defaults to true,
     * it also passes events whose connection name is "UNKNOWN".
     */
    abstract class FilteredTraceEventListener(
        protected val connectionName: String,
        private val includeUnknown: Boolean = true
    ) : TraceEventListener {
        /**
         * Final, so subclasses cannot bypass the filter. For a listener on "ied1", events from
         * "ied1" and "UNKNOWN" pass and "ied2" is dropped. With includeUnknown false, "UNKNOWN" is
         * dropped too. The comparison is case-sensitive, and a null name never matches.
         */
        final override fun onTraceEvent(
            connectionName: String?,
            traceLevel: TraceLevel,
            traceCategory: TraceCategory,
            msg: String?
        ) {

            if (connectionName == this.connectionName || (includeUnknown && connectionName == "UNKNOWN")) {
                onFilteredTraceEvent(traceLevel, traceCategory, msg)
            }
        }

        abstract fun onFilteredTraceEvent(
            traceLevel: TraceLevel,
            traceCategory: TraceCategory,
            msg: String?
        )
    }

    /**
     * Callback contract shared by the bus dispatch and the filtering base class. The connection
     * name and message can be null.
     */
    interface TraceEventListener {
        fun onTraceEvent(
            connectionName: String?,
            traceLevel: TraceLevel,
            traceCategory: TraceCategory,
            msg: String?,
        )
    }

    /**
     * Lets code register for trace events without depending on the native callback class.
     */
    interface TraceEventBus {
        fun addTraceEventListener(listener: TraceEventListener)

        fun removeTraceEventListener(listener: TraceEventListener)
    }

    companion object {
        /**
         * Used for the module manager lookup, the license listener and the JS module resource
         * path.
         */
        const val MODULE_ID = "com.garvozo.opcua.drivers.iec61850"

        /**
         * Created on first use and shared by setup's native registration and the add/remove
         * helpers below. This way listeners added through the companion receive the native trace
         * events.
         */
        private val traceEventBus: TraceEventBusImpl by lazy(TraceEventBusFactory)

        /**
         * Registered with the web resource manager in setup and referenced by the menu action's
         * component.
         */
        private val jsModule = SystemJsModule(
            MODULE_ID,
            "/res/$MODULE_ID/js/web-ui/driver-61850.js"
        )

        /**
         * Listeners added here get events only after the native library has registered this bus in
         * setup.
         */
        internal fun addTraceEventListener(listener: TraceEventListener) = traceEventBus.addTraceEventListener(listener)

        internal fun removeTraceEventListener(listener: TraceEventListener) = traceEventBus.removeTraceEventListener(listener)
    }
}
