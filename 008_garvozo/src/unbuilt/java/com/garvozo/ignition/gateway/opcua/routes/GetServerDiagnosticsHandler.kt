/*
 * Answers a diagnostics route by reading the connectionName request parameter and returning what
 * getServerDiagnostics reports for that connection, or null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import com.garvozo.ignition.gateway.opcua.client.connection.ServerInformation
import javax.servlet.http.HttpServletResponse

internal object GetServerDiagnosticsHandler : RouteHandler {
    /**
     * The response object is left untouched here, so the result reaches the caller only through
     * the returned value.
     */
    override fun handle(req: RequestContext, response: HttpServletResponse): ServerInformation? =
        getServerDiagnostics(req.getParameter("connectionName"))
}
