/*
 * Returns the designer authentication strategy stored in the gateway system properties. The
 * override at the end returns false for the session requirement.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

public class GetAuthenticationStrategy extends AbstractGatewayFunction {
    @GatewayFunction
    public AuthenticationStrategy getAuthenticationStrategy(GatewayContext context, HttpSession sessionUnused, String projectNameUnused){
        // The value read is cast to AuthenticationStrategy, so a stored value of another type
        // throws ClassCastException.
        return (AuthenticationStrategy) context.getSystemProperties().getEnum(SystemPropertiesRecord.DesignerAuthStrategy);
    }

    @Override
    public boolean isSessionRequired() {
        return false;
    }
}
