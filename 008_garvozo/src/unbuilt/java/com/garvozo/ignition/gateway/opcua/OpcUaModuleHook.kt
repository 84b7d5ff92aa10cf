/*
 * Implements the gateway module hook by forwarding every callback but one, unchanged, to the
 * OpcUaModule singleton, so that object holds the module's logic and state. The hook keeps no
 * state of its own; its only field is a reference to OpcUaModule. Forwarded callbacks cover
 * lifecycle (setup, startup, shutdown), web routes and resources, configuration and status pages,
 * XML serialization, expression functions, scripting, RPC handlers, license changes and homepage
 * panels. The one exception is Maker Edition compatibility, which is answered here and is always
 * true.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession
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
     * Points at the OpcUaModule object, so every hook instance shares the same module state;
     * creating a second hook does not create a second module.
     */
    private val delegate = OpcUaModule

    /**
     * Each override is a single expression, so return values and exceptions from OpcUaModule pass
     * through unchanged.
     */
    override fun setup(context: GatewayContext) = delegate.setup(context)

    override fun startup(licenseState: LicenseState) = delegate.startup(licenseState)

    override fun shutdown() = delegate.shutdown()

    override fun mountRouteHandlers(routes: RouteGroup) = delegate.mountRouteHandlers(routes)

    /**
     * Both Optionals come straight from OpcUaModule; an empty one stays empty and is not replaced
     * with a default.
     */
    override fun getMountedResourceFolder(): Optional<String> = delegate.getMountedResourceFolder()

    override fun getMountPathAlias(): Optional<String> = delegate.getMountPathAlias()

    /**
     * Configuration Extension Points ===================================================================================
     */

    override fun getConfigPanels(): List<IConfigTab> = delegate.getConfigPanels()

    override fun getConfigCategories(): List<ConfigCategory> = delegate.getConfigCategories()

    override fun getConfigOverviewContributor(): Optional<ConfigOverviewContributor> =
        delegate.getConfigOverviewContributor()

    /**
     * Status Extension Points ==========================================================================================
     **/

    override fun getStatusOverviewContributor(): Optional<OverviewContributor> =
        delegate.getStatusOverviewContributor()

    override fun getStatusPanels(): List<INamedTab> = delegate.getStatusPanels()

    /**
     * Declares compatibility with Maker Edition.
     */
    override fun isMakerEditionCompatible(): Boolean = true

    override fun configureDeserializer(deserializer: XMLDeserializer) =
        delegate.configureDeserializer(deserializer)

    override fun configureSerializer(serializer: XMLSerializer) =
        delegate.configureSerializer(serializer)

    override fun configureFunctionFactory(gey: ExpressionFunctionManager) =
        delegate.configureFunctionFactory(gey)

    override fun initializeScriptManager(manager: ScriptManager) =
        delegate.initializeScriptManager(manager)

    /**
     * projectName may be null and so may the returned handler; neither is checked here.
     */
    override fun getRPCHandler(session: ClientReqSession, projectName: String?): Any? =
        delegate.getRPCHandler(session, projectName)

    /**
     * Only the delegate reacts to license changes; the hook does not cache the new state.
     */
    override fun notifyLicenseStateChanged(newState: LicenseState) =
        delegate.notifyLicenseStateChanged(newState)

    override fun getHomepagePanels(): List<IHomepagePanelDescriptor> = delegate.getHomepagePanels()
}
