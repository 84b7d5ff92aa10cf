/*
 * Returns the JsonArray built by getRejectedCertificates from the server trust list manager,
 * without reading anything from the request or writing to the response.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import com.garvozo.ignition.gateway.opcua.OpcUaModule

import javax.servlet.http.HttpServletResponse

internal object PkiRoutesMountPkiRoutesClosure9 : RouteHandler {
    override fun handle(ctx: RequestContext, response: HttpServletResponse): JsonArray {
        return getRejectedCertificates(OpcUaModule.INSTANCE.serverTrustListManager)
    }
}
