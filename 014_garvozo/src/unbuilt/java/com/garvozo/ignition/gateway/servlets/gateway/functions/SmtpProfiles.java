/*
 * Exposes one gateway function that returns the profile names held by the gateway's SMTP manager.
 * It ignores the session and project arguments.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.Collection;

import javax.servlet.http.HttpSession;

public class SmtpProfiles extends AbstractGatewayFunction {

    @GatewayFunction
    public Collection<String> getProfileNames(GatewayContext context, HttpSession session,
                                              String projectName) {
        return context.getSmtpManager().getProfileNames();
    }
}
