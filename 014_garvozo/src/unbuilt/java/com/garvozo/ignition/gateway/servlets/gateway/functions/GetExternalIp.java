/*
 * Returns the object the caller's session holds under the remoteAddr attribute, or null if that
 * attribute is unset. The context and the project name are not used.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

public class GetExternalIp extends AbstractGatewayFunction {

    public GetExternalIp() {
    }

    @GatewayFunction
    public Object getIp(GatewayContext context, HttpSession session, String projectName) {
        return session.getAttribute("remoteAddr");
    }
}
