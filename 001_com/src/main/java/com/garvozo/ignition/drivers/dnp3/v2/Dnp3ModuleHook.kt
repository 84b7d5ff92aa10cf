/*
 * Manages the DNP3 driver module's lifecycle: it wires up stack logging, one shared DNP3 runtime,
 * a web UI script, a resource bundle and license tracking. It also hands device, scripting and
 * migration pieces to the base hook. `setup` stores the runtime in the companion's `RUNTIME_REF`,
 * and `shutdown` clears and stops it, so `RUNTIME` can only be read between those two calls. The
 * migration strategy rewrites legacy flat device settings columns into sectioned JSON field paths.
 * One column, the unsolicited event class list, is turned into a small object of per-class
 * booleans.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
import com.garvozo.ignition.drivers.dnp3.v2.scripting.Dnp3ScriptModule
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule
import io.stepfunc.dnp3.Logging
import io.stepfunc.dnp3.LoggingConfig
import io.stepfunc.dnp3.RuntimeConfig
import io.stepfunc.dnp3.TimeFormat
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

class Dnp3ModuleHook : AbstractDeviceModuleHook() {

    override fun setup(context: GatewayContext) {
        // The stack is told to drop the level and timestamp from each message it passes to
        // `Dnp3StackLogger`.
        val loggingConfig = LoggingConfig().apply {
            withPrintLevel(false)
            withTimeFormat(TimeFormat.NONE)
        }

        Logging.configure(loggingConfig, Dnp3StackLogger)

        // The runtime is built only after logging is configured above.
        val runtime = io.stepfunc.dnp3.Runtime(RuntimeConfig())

        // `compareAndSet` succeeds only when no runtime is stored. Otherwise the lazy message
        // block shuts down the runtime just created, and `check` then throws
        // `IllegalStateException`. A repeated `setup` therefore fails, keeps the first runtime and
        // does not leave a second one running.
        check(RUNTIME_REF.compareAndSet(null, runtime)) {
            runtime.shutdown()

            "DNP3 Runtime already set!"
        }

        context.webResourceManager.systemJsModuleRegistry.add(JS_MODULE)
        // The bundle is keyed by the `Dnp3Device` class, and `shutdown` removes it under the same
        // key.
        BundleUtil.get().addBundle(Dnp3Device::class.java)

        // A null license state for `MODULE_ID` is treated as not expired. The current value is
        // read once here, and later changes reach `Dnp3LicenseManager` through the listener
        // registered next.
        Dnp3LicenseManager.trialExpired =
            context.licenseManager
                .getLicenseState(MODULE_ID)
                ?.isTrialExpired ?: false

        context.licenseManager.addLicenseStateUpdateListener(
            MODULE_ID,
            Dnp3LicenseManager
        )

        // The base setup runs last, once the runtime, bundle and license state are already in
        // place.
        super.setup(context)
    }

    override fun shutdown() {
        BundleUtil.get().removeBundle(Dnp3Device::class.java)

        // `getAndSet(null)` clears the reference and stops the stored runtime at most once. A
        // repeated `shutdown`, or one after a failed `setup`, finds null and does nothing. After
        // this, reading `RUNTIME` throws.
        RUNTIME_REF.getAndSet(null)?.shutdown()

        // `context` is nullable here; when it is null, the `?.` chain skips removing the listener.
        context?.licenseManager?.removeLicenseStateUpdateListener(
            MODULE_ID,
            Dnp3LicenseManager
        )

        super.shutdown()
    }

    override fun getDeviceExtensionPoints(): List<DeviceExtensionPoint<*>> {
        return listOf(
            Dnp3DeviceExtensionPoint()
        )
    }

    /**
     * `Dnp3ScriptModule` is exposed to scripts under the `system.dnp` path, with its documentation
     * supplied by `PropertiesFileDocProvider`.
     */
    override fun initializeScriptManager(manager: ScriptManager) {
        manager.addScriptModule(
            "system.dnp",
            Dnp3ScriptModule(),
            PropertiesFileDocProvider()
        )
    }

    override fun getMountedResourceFolder(): Optional<String> {
        return Optional.of("mounted")
    }

    override fun getRecordMigrationStrategies(): List<IdbMigrationStrategy> {
        // There is a single strategy for records of the legacy type ID. Each `withCustomFieldName`
        // renames a flat settings column to a dotted path naming its section, such as
        // `connectivity.port`.
        return listOf(
            ExtensionPointRecordMigrationStrategy
                .newBuilder("com.garvozo.Dnp3DeviceType")
                .apply {
                    resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
                    profileMeta(DeviceSettingsRecord.META)
                    settingsRecordForeignKey(Dnp3DeviceSettings.DEVICE_SETTINGS)
                    settingsMeta(Dnp3DeviceSettings.META)
                    settingsEncoder { encoder ->
                        encoder.withCustomFieldName(Dnp3DeviceSettings.HOSTNAME, "connectivity.hostname")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.PORT, "connectivity.port")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.SOURCE_ADDRESS, "connectivity.sourceAddress")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.DESTINATION_ADDRESS, "connectivity.destinationAddress")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.RESPONSE_TIMEOUT, "connectivity.responseTimeout")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.KEEP_ALIVE_TIMEOUT, "connectivity.keepAliveTimeout")

                        encoder.withCustomFieldName(Dnp3DeviceSettings.INTEGRITY_POLL_PERIOD, "dataAcquisition.integrityPollPeriod")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.CLASS1_POLL_PERIOD, "dataAcquisition.class1PollPeriod")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.CLASS2_POLL_PERIOD, "dataAcquisition.class2PollPeriod")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.CLASS3_POLL_PERIOD, "dataAcquisition.class3PollPeriod")
                        // A custom encoder is needed because this column holds a string, while the
                        // target is an object with one boolean per event class.
                        encoder.withFieldEncoder(Dnp3DeviceSettings.UNSOLICITED_EVENT_CLASSES) { record, dataRoot ->

                            val field = record.meta.getField(Dnp3DeviceSettings.UNSOLICITED_EVENT_CLASSES.fieldName)

                            val stringList = record.getString(field)

                            // The `dataAcquisition` section is created only if nothing has added
                            // it yet, so the other `dataAcquisition` fields are kept whichever
                            // runs first.
                            if (!dataRoot.has("dataAcquisition")) {
                                dataRoot.add("dataAcquisition", JsonObject())
                            }

                            val dataAcqRoot = dataRoot.getAsJsonObject("dataAcquisition")

                            // The stored comma-separated class numbers become one boolean flag per class
                            val unsolicitedEventClasses: JsonObject = JsonObject().apply {
                                this.addProperty("class1", false)
                                this.addProperty("class2", false)
                                this.addProperty("class3", false)
                            }

                            // A null column leaves all three flags false. Entries are trimmed and
                            // blank entries skipped, so an empty string also leaves them false.
                            stringList
                                ?.split(",")
                                ?.map { it.trim() }
                                ?.filter { it.isNotEmpty() }
                                ?.forEach {
                                    // A non-numeric entry such as "x" makes toInt() throw,
                                    // failing this record's migration; numbers other than 1 to 3
                                    // are ignored and leave every flag false.
                                    when (it.toInt()) {
                                        // For example, "1, 3" yields class1 true, class2 false and
                                        // class3 true. A repeated number such as "1,1" just sets
                                        // the same flag true again.
                                        1 -> unsolicitedEventClasses.addProperty("class1", true)
                                        2 -> unsolicitedEventClasses.addProperty("class2", true)
                                        3 -> unsolicitedEventClasses.addProperty("class3", true)
                                    }
                                }

                            // The object is added even when all three flags are false, so migrated
                            // records always contain `unsolicitedEventClasses`.
                            dataAcqRoot.add("unsolicitedEventClasses", unsolicitedEventClasses)
                        }

                        encoder.withCustomFieldName(Dnp3DeviceSettings.ANALOG_OUTPUT_COMMAND_MODE, "analogOperation.commandMode")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.ANALOG_OUTPUT_READ_AFTER_OPERATE, "analogOperation.readAfterOperate")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.ANALOG_OUTPUT_READ_AFTER_OPERATE_DELAY, "analogOperation.readAfterOperateDelay")

                        encoder.withCustomFieldName(Dnp3DeviceSettings.BINARY_OUTPUT_COMMAND_MODE, "binaryOperation.commandMode")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.BINARY_OUTPUT_READ_AFTER_OPERATE, "binaryOperation.readAfterOperate")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.BINARY_OUTPUT_READ_AFTER_OPERATE_DELAY, "binaryOperation.readAfterOperateDelay")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.BINARY_OUTPUT_TCC, "binaryOperation.tcc")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.BINARY_OUTPUT_OT, "binaryOperation.ot")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.BINARY_OUTPUT_COUNT, "binaryOperation.count")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.BINARY_OUTPUT_ON_TIME, "binaryOperation.onTime")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.BINARY_OUTPUT_OFF_TIME, "binaryOperation.offTime")

                        encoder.withCustomFieldName(Dnp3DeviceSettings.AUTO_TIME_SYNC, "advanced.autoTimeSync")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.APP_LAYER_DEBUG_LOGGING, "advanced.appLayerDebugLogging")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.PHYS_LAYER_DEBUG_LOGGING, "advanced.physLayerDebugLogging")
                        encoder.withCustomFieldName(Dnp3DeviceSettings.OCTET_STRINGS_ARE_STRINGS, "advanced.octetStringsAreStrings")
                    }
                }
                .build()
        )
    }

    companion object {
        private val RUNTIME_REF = AtomicReference<io.stepfunc.dnp3.Runtime>()

        /**
         * The `!!` throws `NullPointerException` when this is read before `setup` has stored a
         * runtime or after `shutdown` has cleared it.
         */
        internal val RUNTIME: io.stepfunc.dnp3.Runtime
            get() {
                return RUNTIME_REF.get()!!
            }

        const val MODULE_ID = "com.garvozo.opcua.drivers.dnp3v2"

        /**
         * The script path embeds the same string as `MODULE_ID`. The module is registered with the
         * web resource manager during `setup`.
         */
        private val JS_MODULE = SystemJsModule(
            MODULE_ID,
            "/res/com.garvozo.opcua.drivers.dnp3v2/js/web-ui/driver-dnp3-v2.js"
        )

        /**
         * Holds `Dnp3Device` values keyed by String. Being a `ConcurrentHashMap`, it lets threads
         * add, remove and look up entries without outside locking.
         */
        internal val INSTANCES = ConcurrentHashMap<String, Dnp3Device>()
    }
}
