/*
 * Returns the gateway script manager's map of script function hints, keyed by string, to a remote
 * caller.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class IntelliHints extends AbstractGatewayFunction {

    @GatewayFunction
    public Map<String, List<ScriptFunctionHint>> getHintsMap(GatewayContext context, HttpSession userSession, String projectUUID) {
        // Reads through `IgnitionGateway.get()` rather than the context parameter, and nothing
        // project-specific is passed. Every project and session therefore gets the same map.
        return IgnitionGateway.get().getScriptManager().getHintsMap();
    }
}
