/*
 * Module entry point: setup configures DNP3 stack logging, creates the single shared runtime,
 * registers the resource bundle and license listener, then runs the base setup; shutdown removes
 * the bundle, stops the runtime, drops the listener and runs the base shutdown. The companion
 * holds the runtime and the map of live devices by name, so other classes reach them statically.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
import com.garvozo.ignition.drivers.dnp3.v2.scripting.Dnp3ScriptModule
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import io.stepfunc.dnp3.Logging
import io.stepfunc.dnp3.LoggingConfig
import io.stepfunc.dnp3.Runtime
import io.stepfunc.dnp3.RuntimeConfig
import io.stepfunc.dnp3.TimeFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

class Dnp3ModuleHook : AbstractDeviceModuleHook() {
    override fun setup(context: GatewayContext) {
        val loggerCfg = LoggingConfig().apply {
            withPrintLevel(false)
            @Suppress("DEPRECATION")
            withTimeFormat(TimeFormat.NONE)
        }
        // Stack messages reach Dnp3StackLogger without a level prefix or timestamp.
        Logging.configure(loggerCfg, Dnp3StackLogger)

        val runtime = Runtime(RuntimeConfig())
        // Only one runtime may be stored; if one already exists, the new runtime is shut down
        // before throwing so it does not linger.
        if (!RUNTIME_REF.compareAndSet(null, runtime)) {
            runtime.shutdown()
            throw IllegalStateException("DNP3 Runtime already set!")
        }

        BundleUtil.get().addBundle(Dnp3Device::class.java)

        // Seeded before the listener is added; a missing license state counts as not expired, and
        // unlike the listener this check ignores the license mode.
        Dnp3LicenseManager.trialExpired =
            context.licenseManager.getLicenseState("com.garvozo.opcua.drivers.dnp3v2")?.isTrialExpired
                ?: false
        context.licenseManager.addLicenseStateUpdateListener(Dnp3LicenseManager)
        // Called last, so anything the base setup starts can already read RUNTIME and the license
        // flag.
        super.setup(context)
    }

    override fun shutdown() {
        BundleUtil.get().removeBundle(Dnp3Device::class.java)

        // Clears the reference before shutting the runtime down, so a later setup can store a new
        // one; does nothing if no runtime was set.
        RUNTIME_REF.getAndSet(null)?.shutdown()

        context.licenseManager.removeLicenseStateUpdateListener(Dnp3LicenseManager)

        super.shutdown()
    }

    override fun getDeviceTypes(): List<DeviceType> {
        return listOf(Dnp3DeviceType)
    }

    override fun initializeScriptManager(manager: ScriptManager) {
        manager.addScriptModule("system.dnp", Dnp3ScriptModule(), PropertiesFileDocProvider())
    }

    companion object {
        private val RUNTIME_REF = AtomicReference<Runtime>()
        internal val RUNTIME: Runtime
            get() = RUNTIME_REF.get()!!

        /**
         * Filled and emptied by Dnp3DeviceClosure6 as devices start and stop.
         */
        internal val INSTANCES = ConcurrentHashMap<String, Dnp3Device>()
    }
}
