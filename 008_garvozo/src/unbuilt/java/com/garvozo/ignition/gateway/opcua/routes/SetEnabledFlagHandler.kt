/*
 * Reads a connection name and a boolean value from the request and returns the JsonElement that
 * setEnabledFlag produces for them.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import javax.servlet.http.HttpServletResponse

internal object SetEnabledFlagHandler : RouteHandler {
    override fun handle(req: RequestContext, response: HttpServletResponse): JsonElement? {
        // Unlike value, connectionName gets no null check before it is passed on.
        val connectionName = req.getParameter("connectionName")
        // A missing value throws NullPointerException, and toBoolean yields true only for "true"
        // in any letter case, so "yes" or "1" becomes false.
        val value = req.getParameter("value")!!.toBoolean()
        return setEnabledFlag(connectionName, value)
    }
}
