package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.resource.adapter.ResourceTypeAdapterRegistry;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.models.SystemMap;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewContributor;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Lifecycle hook a module implements for the gateway; setup receives the context and startup
 * receives the license state.
 */
public interface GatewayModuleHook
{
    void setup(GatewayContext gatewayContext);

    void startup(LicenseState activationState);

    void shutdown();

    Object getRPCHandler(ClientReqSession session, String projectName);

    void notifyLicenseStateChanged(LicenseState state);

    List<? extends IHomepagePanelDescriptor> getHomepagePanels();

    List<? extends INamedTab> getStatusPanels();

    /**
     * Returns null by default, meaning the module contributes no config panels.
     */
    default List<? extends IConfigTab> getConfigPanels()
    {
        return null;
    }

    /**
     * Returns null by default, meaning the module adds no config categories.
     */
    default List<ConfigCategory> getConfigCategories()
    {
        return null;
    }

    void configureSerializer(XMLSerializer serializer);

    void configureDeserializer(XMLDeserializer deserializer);

    void configureFunctionFactory(ExpressionFunctionManager functionFactory);

    /**
     * Deprecated; the default does nothing.
     */
    @Deprecated
    default void updateSystemMap(SystemMap systemMap)
    {
    }

    void initializeScriptManager(ScriptManager manager);

    /**
     * Empty by default, so no resource folder is mounted.
     */
    default Optional<String> getMountedResourceFolder()
    {
        return Optional.empty();
    }

    default void onMountedResourceRequest(final String path, final HttpServletResponse response)
    {
    }

    default void mountRouteHandlers(RouteGroup routeGroup)
    {
    }

    /**
     * Empty by default, so no alias for the mount path is used.
     */
    default Optional<String> getMountPathAlias()
    {
        return Optional.empty();
    }

    /**
     * False by default, so the module counts as a licensed module unless overridden.
     */
    default boolean isFreeModule()
    {
        return false;
    }

    /**
     * Empty by default, so nothing is added to the status overview.
     */
    default Optional<OverviewContributor> getStatusOverviewContributor()
    {
        return Optional.empty();
    }

    default Optional<ConfigOverviewContributor> getConfigOverviewContributor() { return Optional.empty(); }

    default void initializeResourceTypeAdapterRegistry(ResourceTypeAdapterRegistry registry) {}

    /**
     * False by default, so the module does not run on Maker Edition unless it says it can.
     */
    default boolean isMakerEditionCompatible()
    {
        return false;
    }

    /**
     * The extension points this module brings to resource types of the gateway or of other
     * modules; none by default.
     */
    default List<? extends ExtensionPoint<?>> getExtensionPoints()
    {
        return Collections.emptyList();
    }

    /**
     * The migrations of this module's records from the internal database into resources, in the
     * order they run; none by default.
     */
    default List<IdbMigrationStrategy> getRecordMigrationStrategies()
    {
        return Collections.emptyList();
    }

    /**
     * What answers the RPC calls that clients and designers make to this module; empty by default,
     * so the module answers none.
     */
    default Optional<GatewayRpcImplementation> getRpcImplementation()
    {
        return Optional.empty();
    }
}
