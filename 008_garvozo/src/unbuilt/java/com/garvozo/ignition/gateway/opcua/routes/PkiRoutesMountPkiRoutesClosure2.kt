/*
 * Returns the JsonArray built by getTrustedCertificates from the client trust list manager,
 * without reading anything from the request or writing to the response.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import com.garvozo.ignition.gateway.opcua.OpcUaModule

import javax.servlet.http.HttpServletResponse

internal object PkiRoutesMountPkiRoutesClosure2 : RouteHandler {
    override fun handle(ctx: RequestContext, response: HttpServletResponse): JsonArray {
        return getTrustedCertificates(OpcUaModule.INSTANCE.clientTrustListManager)
    }
}
