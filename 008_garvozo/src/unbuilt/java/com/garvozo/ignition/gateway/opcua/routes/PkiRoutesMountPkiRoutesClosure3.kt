/*
 * Passes the client trust list manager and the raw request body stream to uploadTrustedCertificate
 * and returns its JsonPrimitive as the route's result.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import com.garvozo.ignition.gateway.opcua.OpcUaModule

import javax.servlet.http.HttpServletResponse

internal object PkiRoutesMountPkiRoutesClosure3 : RouteHandler {
    override fun handle(ctx: RequestContext, response: HttpServletResponse): JsonPrimitive {
        val clientTrustListManager = OpcUaModule.INSTANCE.clientTrustListManager
        // The stream is handed over unread, so the helper must be the first to consume the request
        // body.
        val inputStream = ctx.request.inputStream
        return uploadTrustedCertificate(clientTrustListManager, inputStream)
    }
}
