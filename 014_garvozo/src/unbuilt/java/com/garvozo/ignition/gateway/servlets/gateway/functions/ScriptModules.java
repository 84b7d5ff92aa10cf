package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

/**
 * ScriptModules provides a gateway interface to get the hash of the third party script modules.
 */
public class ScriptModules extends AbstractGatewayFunction {

    /**
     * The hash comes from the gateway singleton; context and projectName are not used, so every
     * project gets the same value.
     */
    @GatewayFunction
    public String getThirdPartyLibraryHash(GatewayContext context, HttpSession userSession, String projectName) {
        return IgnitionGateway.get().getThirdPartyScriptModulesHash();
    }
}
