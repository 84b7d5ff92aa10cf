/*
 * Answers a route by passing the connectionName request parameter to getSessionDiagnostics and
 * returning its map of SessionInfo keyed by string, or null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import com.garvozo.ignition.gateway.opcua.client.connection.SessionInfo
import javax.servlet.http.HttpServletResponse

internal object GetSessionDiagnosticsHandler : RouteHandler {
    /**
     * The response object is left untouched, so the result goes out only through the return value.
     */
    override fun handle(req: RequestContext, response: HttpServletResponse): Map<String, SessionInfo>? =
        getSessionDiagnostics(req.getParameter("connectionName"))
}
