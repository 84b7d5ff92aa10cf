/*
 * Hooks the IEC 61850 driver module into the gateway lifecycle. setup checks that the registered
 * module is backed by this hook, then registers the resource bundle, the license listener, the
 * persistent record schemas and a record listener. It then extracts the native libraries, loads
 * them and starts the native library, and calls the superclass setup only if all of that succeeds.
 * shutdown undoes these registrations, and touches the native library only when the native load
 * succeeded. Native trace callbacks go into one lazily built bus in the companion, which relays
 * each callback through an execution queue to registered listeners; FilteredTraceEventListener
 * narrows that stream to one connection name.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
import com.garvozo.ignition.drivers.iec61850.scripting.Iec61850ScriptingFunctions
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.weldarex.iec61850.TMW61850Library
import com.weldarex.iec61850.TMWBaseEvents
import com.weldarex.iec61850.TMWBaseLibrary
import java.nio.file.Files
import java.util.Optional
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.eclipse.milo.opcua.stack.core.util.ExecutionQueue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Iec61850ModuleHook : AbstractDeviceModuleHook() {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Set only after the native load, library start and event registration all succeed. shutdown
     * reads it so it never calls into the native library when setup stopped at an unsupported
     * platform.
     */
    private val nativeLibrariesLoaded = AtomicBoolean(false)
    private lateinit var recordListener: IRecordListener<DeviceSettingsRecord>

    override fun setup(context: GatewayContext) {
        val moduleCheck = context.moduleManager.getModule(MODULE_ID)

        // Halt if the module registered under this id is not backed by this hook instance.
        if (moduleCheck?.hook != this) {
            System.exit(0)
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
        }

        BundleUtil.get().addBundle("Iec61850", javaClass, "Iec61850")

        with(context.licenseManager) {
            addLicenseStateUpdateListener(MODULE_ID, LicenseManager)
            // Pushes the current state once right away, so LicenseManager starts from the present
            // license rather than waiting for the first update event.
            LicenseManager.updateLicenseState(context.getLicenseState(MODULE_ID))
        }

        with(context.schemaUpdater) {
            updatePersistentRecords(
                Iec61850DeviceSettings.META,
                Iec61850ReportEntryIds.META
            )
        }

        // Registered before the native load, so it stays attached even when the platform is
        // unsupported, and shutdown removes it in either case.
        recordListener = DeviceReportEntryIdsCleaner(context)
        DeviceSettingsRecord.META.addRecordListener(recordListener)

        try {
            // Each setup gets a new, uniquely named directory under the gateway temp dir, so this
            // run's copies never land on files from an earlier one.
            val tempDirPath = Files.createTempDirectory(
                context.systemManager.tempDir.toPath(),
                "iec61850"
            )

            NativeLoader.load(tempDirPath)
            TMW61850Library.StartLibrary(true)
            // Runs after the libraries are loaded and started. This is usually the first read of
            // traceEventBus, which builds the bus through its lazy delegate.
            TMWBaseLibrary.RegisterTMWBaseEvents(traceEventBus)

            nativeLibrariesLoaded.set(true)
            // Reached only when every native step succeeded; on an unsupported platform the
            // superclass setup is skipped entirely.
            super.setup(context)
        } catch (pnse: NativeLoader.PlatformNotSupportedException) {
            logger.warn("61850 MMS Client Driver is not supported on this platform", pnse)
        }
    }

    override fun shutdown() {
        BundleUtil.get().removeBundle("Iec61850")
        context.licenseManager.removeLicenseStateUpdateListener(MODULE_ID, LicenseManager)

        DeviceSettingsRecord.META.removeRecordListener(recordListener)

        // The superclass shuts down while the native library is still running; the event sink is
        // then cleared before the library itself is shut down.
        super.shutdown()

        if (nativeLibrariesLoaded.get()) {
            TMWBaseLibrary.RegisterTMWBaseEvents(null)
            TMW61850Library.ShutdownLibrary()
        }
    }

    override fun getDeviceTypes(): List<DeviceType> = listOf(Iec61850DeviceType)

    override fun initializeScriptManager(manager: ScriptManager) {
        manager.addScriptModule(
            "system.iec61850",
            Iec61850ScriptingFunctions(),
            PropertiesFileDocProvider()
        )
    }

    override fun mountRouteHandlers(routes: RouteGroup) {
        mount61850Routes(routes)
    }

    override fun getMountedResourceFolder() = Optional.of("mounted")

    interface TraceEventBus {
        fun addTraceEventListener(listener: TraceEventListener)
        fun removeTraceEventListener(listener: TraceEventListener)
    }

    interface TraceEventListener {
        fun onTraceEvent(
            connectionName: String?,
            traceLevel: TMWBaseLibrary.TraceLevel,
            traceCategory: TMWBaseLibrary.TraceCategory,
            msg: String?
        )
    }

    /**
     * Passes on only events for its own connection name, plus events tagged "UNKNOWN" unless
     * includeUnknown is false. For example, a listener for "relay1" receives "relay1" and
     * "UNKNOWN" events and drops "relay2" events.
     */
    abstract class FilteredTraceEventListener(
        protected val connectionName: String,
        private val includeUnknown: Boolean = true
    ) : TraceEventListener {
        final override fun onTraceEvent(
            connectionName: String?,
            traceLevel: TMWBaseLibrary.TraceLevel,
            traceCategory: TMWBaseLibrary.TraceCategory,
            msg: String?
        ) {
            // A null connectionName never matches, because this listener's own name is non-null.
            if (this.connectionName == connectionName || (includeUnknown && connectionName == "UNKNOWN")) {
                onFilteredTraceEvent(traceLevel, traceCategory, msg)
            }
        }

        abstract fun onFilteredTraceEvent(
            traceLevel: TMWBaseLibrary.TraceLevel,
            traceCategory: TMWBaseLibrary.TraceCategory,
            msg: String?
        )
    }

    internal class TraceEventBusImpl : TraceEventBus, TMWBaseEvents() {
        private val logger = LoggerFactory.getLogger(javaClass)
        private val executionQueue = ExecutionQueue(OpcUa.SHARED_EXECUTOR)
        private val listeners = CopyOnWriteArrayList<TraceEventListener>()

        override fun OnTrace(
            connectionName: String?,
            traceLevel: TMWBaseLibrary.TraceLevel,
            traceCategory: TMWBaseLibrary.TraceCategory,
            msg: String?
        ) {
            // Logs synchronously on the thread that called OnTrace, then hands delivery to the
            // queue. Listeners therefore run off that thread, one task at a time, in the order the
            // events arrived.
            logger.debug("OnTrace connectionName = [${connectionName}], traceLevel = [${traceLevel}], traceCategory = [${traceCategory}], msg = [${msg}]")
            executionQueue.submit {
                // Iteration works on a snapshot, so a listener added or removed during delivery
                // does not affect the event being delivered.
                listeners.forEach {
                    it.onTraceEvent(
                        connectionName,
                        traceLevel,
                        traceCategory,
                        msg
                    )
                }
            }
        }

        override fun addTraceEventListener(listener: TraceEventListener) {
            // Duplicates are kept: a listener added twice gets each event twice, and each remove
            // call drops only one copy.
            listeners.add(listener)
        }

        override fun removeTraceEventListener(listener: TraceEventListener) {
            listeners.remove(listener)
        }
    }

    companion object {
        private const val MODULE_ID = "com.garvozo.opcua.drivers.iec61850"

        /**
         * Built on first access, whether that comes from setup's registration or from a listener
         * being added or removed; the default synchronized lazy gives one shared instance.
         */
        private val traceEventBus: TraceEventBusImpl by lazy(TraceEventBusFactory)

        internal fun addTraceEventListener(listener: TraceEventListener) {
            traceEventBus.addTraceEventListener(listener)
        }

        internal fun removeTraceEventListener(listener: TraceEventListener) {
            traceEventBus.removeTraceEventListener(listener)
        }
    }
}
