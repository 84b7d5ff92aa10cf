/*
 * Base servlet that answers 503 Service Unavailable while the gateway context is not RUNNING.
 * Otherwise it strips the servlet's own mount prefix from the request URI and hands the rest to
 * the subclass's serviceInternal.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public abstract class AbstractRouteGroupServlet extends HttpServlet {
    protected final LoggerEx log = LoggerEx.newBuilder().build(this.getClass());

    protected abstract void serviceInternal(HttpServletRequest request, HttpServletResponse response,
                                            String remainingPath) throws ServletException, IOException;

    /**
     * Protected so a subclass can supply a different context; by default it is the IgnitionGateway
     * instance.
     */
    protected GatewayContext getGatewayContext() {
        return IgnitionGateway.get();
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        GatewayContext gatewayContext = getGatewayContext();

        if (gatewayContext.getState() != ContextState.RUNNING) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        String path = request.getRequestURI();
        // Example: context path "" and servlet path "/data" give prefix "/data/", so
        // "/data/status/x" becomes "status/x". A URI such as "/data" with no trailing slash is
        // passed on whole.
        String prefix = request.getContextPath() + request.getServletPath() + "/";
        if (path.startsWith(prefix)) {
            path = path.substring(prefix.length());
        }
        serviceInternal(request, response, path);
    }
}
