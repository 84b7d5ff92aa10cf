/*
 * Passes the "signature" request parameter and the server trust list manager to
 * trustRejectedCertificate and returns its JsonPrimitive as the route's result.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import com.garvozo.ignition.gateway.opcua.OpcUaModule

import javax.servlet.http.HttpServletResponse

internal object PkiRoutesMountPkiRoutesClosure16 : RouteHandler {
    override fun handle(ctx: RequestContext, response: HttpServletResponse): JsonPrimitive {
        val trustListManager = OpcUaModule.INSTANCE.serverTrustListManager

        // Declared as non-null String, so a null parameter is never passed to the helper; the
        // response object goes unused.
        val signature: String = ctx.getParameter("signature")

        return trustRejectedCertificate(trustListManager, signature)
    }
}
