/*
 * Builds the absolute base URL of the web application for the current request, as scheme, server
 * name, port and context path plus a trailing slash. The port is written even when it is the
 * scheme's default, and the call needs an active Wicket request cycle.
 */
package com.garvozo.ignition.gateway.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.request.Request;
import org.apache.wicket.request.cycle.RequestCycle;

public class WicketUtils {
    public static String getAbsoluteUrlToContextRoot() {
        final Request request = RequestCycle.get().getRequest();
        final HttpServletRequest servletReq = (HttpServletRequest) request.getContainerRequest();

        String ctx = request.getContextPath();
        String host = servletReq.getServerName();
        int port = servletReq.getServerPort();
        String scheme = servletReq.getScheme();

        return String.format( "%s://%s:%d%s/", scheme, host, port, ctx);
    }
}
