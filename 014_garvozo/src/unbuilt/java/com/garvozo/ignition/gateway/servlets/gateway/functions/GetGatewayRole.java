/*
 * Returns the gateway's current redundancy role as text. The role comes from the redundancy
 * manager's current state and is converted with toString.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

public class GetGatewayRole extends AbstractGatewayFunction {

    public GetGatewayRole() {
    }

    @GatewayFunction
    public String getRole(GatewayContext context, HttpSession session, String projectName) {
        return context.getRedundancyManager().getCurrentState().getRole().toString();
    }
}
