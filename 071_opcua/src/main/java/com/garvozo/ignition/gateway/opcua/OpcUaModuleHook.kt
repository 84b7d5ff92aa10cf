/*
 * Adapts the OPC UA module to the gateway's module-hook interface by forwarding each lifecycle,
 * configuration and UI-registration call to the singleton OpcUaModule and returning its results
 * unchanged. Apart from the reference to that object, the hook keeps no state of its own. Calls
 * reach the module in whatever order the gateway makes them. Every hook instance shares the one
 * OpcUaModule object, so any state it holds persists across instances.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.model.GatewayModuleHook
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor
import com.garvozo.ignition.gateway.web.models.ConfigCategory
import com.garvozo.ignition.gateway.web.models.IConfigTab
import com.garvozo.ignition.gateway.web.models.INamedTab
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewContributor
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor

import java.util.Optional

class OpcUaModuleHook : GatewayModuleHook {
    /**
     * The singleton is held under the interface type. Some members below call it through this
     * field and others name OpcUaModule directly, but both paths reach the same object.
     */
    private val delegate: GatewayModuleHook = OpcUaModule

    override fun setup(context: GatewayContext) {
        delegate.setup(context)
    }

    /**
     * A null license state is passed through as is, so any handling of the unlicensed case happens
     * inside the module.
     */
    override fun startup(licenseState: LicenseState?) {
        delegate.startup(licenseState)
    }

    override fun shutdown() {
        delegate.shutdown()
    }

    override fun getStatusPanels(): List<INamedTab> = delegate.statusPanels

    /**
     * The returned list may hold null entries, and the hook passes it on without filtering.
     */
    override fun getHomepagePanels(): List<IHomepagePanelDescriptor?> = delegate.homepagePanels

    override fun getRPCHandler(session: ClientReqSession, projectName: String): Any? =
        delegate.getRPCHandler(session, projectName)

    override fun configureDeserializer(deserializer: XMLDeserializer?) {
        delegate.configureDeserializer(deserializer)
    }

    override fun configureFunctionFactory(manager: ExpressionFunctionManager?) {
        delegate.configureFunctionFactory(manager)
    }

    override fun mountRouteHandlers(routes: RouteGroup) {
        // This calls the object by name rather than through the delegate field, which makes no
        // difference to which module handles the routes.
        OpcUaModule.mountRouteHandlers(routes)
    }

    override fun getMountedResourceFolder(): Optional<String> = OpcUaModule.mountedResourceFolder

    override fun getMountPathAlias(): Optional<String> = OpcUaModule.mountPathAlias

    override fun getConfigPanels(): List<IConfigTab?> = OpcUaModule.configPanels

    override fun getConfigCategories(): List<ConfigCategory?> = OpcUaModule.configCategories

    override fun getConfigOverviewContributor(): Optional<ConfigOverviewContributor> =
        OpcUaModule.configOverviewContributor

    override fun getStatusOverviewContributor(): Optional<OverviewContributor> =
        OpcUaModule.statusOverviewContributor

    override fun initializeScriptManager(manager: ScriptManager) {
        delegate.initializeScriptManager(manager)
    }

    /**
     * This is the only member answered here rather than forwarded, so Maker Edition compatibility
     * is fixed at true whatever the module reports.
     */
    override fun isMakerEditionCompatible(): Boolean = true

    override fun notifyLicenseStateChanged(state: LicenseState) {
        delegate.notifyLicenseStateChanged(state)
    }

    /**
     * Extension points and migration strategies come straight from the module's own functions, so
     * the gateway receives exactly the lists the module builds.
     */
    override fun getExtensionPoints(): List<ExtensionPoint<*>> = OpcUaModule.getExtensionPoints()

    override fun getRecordMigrationStrategies(): List<IdbMigrationStrategy> = OpcUaModule.getRecordMigrationStrategies()

    override fun configureSerializer(serializer: XMLSerializer?) {
        delegate.configureSerializer(serializer)
    }
}
