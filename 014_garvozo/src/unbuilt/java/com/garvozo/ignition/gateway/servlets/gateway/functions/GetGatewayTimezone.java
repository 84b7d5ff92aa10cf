/*
 * Returns the ID of the JVM's default time zone, read on every call, so a later
 * TimeZone.setDefault shows up in the next result.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.TimeZone;

import javax.servlet.http.HttpSession;

public class GetGatewayTimezone extends AbstractGatewayFunction {

    public GetGatewayTimezone() {
    }

    @GatewayFunction
    public String getTimeZone(GatewayContext context, HttpSession session, String projectName) {
        return TimeZone.getDefault().getID();
    }
}
