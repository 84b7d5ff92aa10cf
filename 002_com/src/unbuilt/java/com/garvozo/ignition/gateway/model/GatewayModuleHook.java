package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.models.SystemMap;

import java.util.List;

/**
 * Module lifecycle contract. Per ModuleState, setup runs first (NEW to LOADED), then startup with
 * the license state (RUNNING), and shutdown leads to STOPPED.
 */
public interface GatewayModuleHook {
    void setup(GatewayContext context);

    void startup(LicenseState licenseStateData);

    void shutdown();

    /**
     * projectId is a boxed Long, so implementations must handle null.
     */
    Object getRPCHandler(ClientReqSession session, Long projectId);

    void notifyLicenseStateChanged(LicenseState state);

    List<? extends IHomepagePanelDescriptor> getHomepagePanels();

    List<? extends INamedTab> getStatusPanels();

    /**
     * Gives the module a chance to register its types with the shared XML serializer and
     * deserializer.
     */
    void configureSerializer(XMLSerializer serializer);

    void configureDeserializer(XMLDeserializer deserializer);

    void configureFunctionFactory(ExpressionFunctionManager factory);

    /**
     * Hook for adding this module's entries to the system map.
     * @param systemMap system model
     */
    void updateSystemMap(SystemMap systemMap);

    /**
     * Hook for adding functionality to the global script manager.
     * @param scriptManager global script manager provided to a module.
     */
    void initializeScriptManager(ScriptManager scriptManager);
}
