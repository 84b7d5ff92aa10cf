/*
 * Reads the "signature" request parameter and hands it, with the server trust list manager and the
 * response, to downloadRejectedCertificate.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import com.garvozo.ignition.gateway.opcua.OpcUaModule

import javax.servlet.http.HttpServletResponse

internal object PkiRoutesMountPkiRoutesClosure12 : RouteHandler {
    override fun handle(ctx: RequestContext, rsp: HttpServletResponse): Void? {
        val serverTrustListManager = OpcUaModule.INSTANCE.serverTrustListManager

        // Declared as non-null String, so a null parameter is never passed to the helper.
        val signature: String = ctx.getParameter("signature")

        downloadRejectedCertificate(serverTrustListManager, signature, rsp)

        // Returns null, so any output has to come from the helper's use of the response.
        return null
    }
}
