/*
 * Reads the "signature" request parameter and hands it, with the client trust list manager and the
 * response, to downloadTrustedCertificate.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import com.garvozo.ignition.gateway.opcua.OpcUaModule

import javax.servlet.http.HttpServletResponse

internal object PkiRoutesMountPkiRoutesClosure6 : RouteHandler {
    override fun handle(ctx: RequestContext, rsp: HttpServletResponse): Any? {
        val clientTrustListManager = OpcUaModule.INSTANCE.clientTrustListManager

        val signature: String = ctx.getParameter("signature")

        // Unlike the matching server-side handler, this returns the helper's result instead of
        // null.
        return downloadTrustedCertificate(clientTrustListManager, signature, rsp)
    }
}
