/*
 * Returns the system name from the gateway system properties through the single invoke function.
 * The session and the project name are not used.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

public class GetGatewayName extends AbstractGatewayFunction {

    public GetGatewayName() {
    }

    @GatewayFunction
    public String invoke(GatewayContext context, HttpSession session, String projectName) {
        // The name is read from the system properties on every call.
        return context.getSystemProperties().getSystemName();
    }
}
