package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.web.models.INamedTab;

import java.util.Collections;
import java.util.List;

/**
 * Base for module hooks: a module implements {@link #setup}, {@link #startup} and
 * {@link #shutdown}, and overrides only what else it contributes. Everything else contributes
 * nothing: no RPC handler, no homepage or status panels, no serializer, deserializer, expression
 * function or script registrations, and license state changes are ignored.
 */
public abstract class AbstractGatewayModuleHook implements GatewayModuleHook {

    @Override
    public Object getRPCHandler(ClientReqSession session, String projectName) {
        // Null means the module has no RPC handler for the client session.
        return null;
    }

    /**
     * License changes are ignored. A module that limits features by license must override this.
     */
    @Override
    public void notifyLicenseStateChanged(LicenseState state) {
    }

    @Override
    public List<? extends IHomepagePanelDescriptor> getHomepagePanels() {
        // The shared empty list is immutable. A subclass that adds panels must override this and
        // return its own list.
        return Collections.emptyList();
    }

    @Override
    public List<? extends INamedTab> getStatusPanels() {
        return Collections.emptyList();
    }

    @Override
    public void configureSerializer(XMLSerializer serializer) {
    }

    @Override
    public void configureDeserializer(XMLDeserializer deserializer) {
    }

    @Override
    public void configureFunctionFactory(ExpressionFunctionManager functionFactory) {
    }

    /**
     * Adds no script modules. The module manager takes a hook that does not override this as one
     * without scripting.
     */
    @Override
    public void initializeScriptManager(ScriptManager manager) {
    }
}
