/*
 * Tells a remote caller the absolute location of the gateway's data directory, returned as a File.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

public class LocalCheck extends AbstractGatewayFunction {
    @GatewayFunction
    public Object getGatewayHome(GatewayContext context, HttpSession userSession, String projectName) {
        // `getAbsoluteFile` resolves a relative data directory against the gateway process's
        // working directory.
        return context.getSystemManager().getDataDir().getAbsoluteFile();
    }
}
