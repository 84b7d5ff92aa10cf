/*
 * Exposes a gateway function that reports whether the license manager is activated; its session
 * and project name arguments are ignored.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

public class Licensing extends AbstractGatewayFunction {

    @GatewayFunction
    public boolean isPlatformLicensed(GatewayContext context, HttpSession session, String  projectName ) {
        return context.getLicenseManager().isActivated();
    }


}
