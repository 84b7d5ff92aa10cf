/*
 * Exposes OPC UA connection diagnostics as three routes keyed by connection name: server-wide
 * diagnostics, per-session diagnostics, and a POST that sets a diagnostics flag. Each handler
 * reads the name from the path and asks OpcUaConnection for that connection's diagnostics object.
 * When no such object exists, the routes return null or JsonNull instead.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnection
import com.garvozo.ignition.gateway.opcua.client.connection.ServerInformation
import com.garvozo.ignition.gateway.opcua.client.connection.SessionInfo

fun mountServerDiagnosticsRoutes(routeGroup: RouteGroup) {
    // Both read routes' renderers share this one Gson instance. The adapter sends any Pair inside
    // their results through DiagnosticPairSerializer.
    val gson = GsonBuilder().registerTypeAdapter(Pair::class.java, DiagnosticPairSerializer()).create()

    routeGroup.newRoute("/status/diagnostics/:connectionName/server")
        .handler { req, _ ->
            val name = req.getParameter("connectionName")!!
            val serverInfo = getServerDiagnostics(name)

            return@handler serverInfo
        }.renderer { raw ->
             gson.toJson(raw)
        }.type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()

    routeGroup.newRoute("/status/diagnostics/:connectionName/sessions")
        .handler { req, _ ->
            val name = req.getParameter("connectionName")!!
            // Gson writes the map as one JSON object whose field names are the map's keys.
            val currentSessions = getSessionDiagnostics(name)

            return@handler currentSessions
        }.renderer { raw ->
            gson.toJson(raw)
        }.type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()

    routeGroup.newRoute("/status/diagnostics/:connectionName/enabledflag/:value")
        .handler { req, _ ->
            val name = req.getParameter("connectionName")
            val value: String = req.getParameter("value")!!
            // String.toBoolean is true only for "true" in any letter case, so "TRUE" sets the flag
            // and "1" or "yes" clears it.
            val boolVal = value.toBoolean()
            val flag = setEnabledFlag(name!!, boolVal)


            // This route has no renderer, so this Gson instance does not process its JsonElement.
            return@handler flag
        }
        .method(HttpMethod.POST)
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()

}

private fun getServerDiagnostics(connectionName: String): ServerInformation? {
    val serverDiagnostics = OpcUaConnection.getServerDiagnostics(connectionName)

    return serverDiagnostics?.getServerDiagnostics()

}

private fun getSessionDiagnostics(connectionName: String): Map<String, SessionInfo>? {
    val serverDiagnostics = OpcUaConnection.getServerDiagnostics(connectionName)

    return serverDiagnostics?.getSessionDiagnostics()

}

private fun setEnabledFlag(connectionName: String, flag: Boolean): JsonElement {
    val serverDiagnostics = OpcUaConnection.getServerDiagnostics(connectionName)

    val received = serverDiagnostics?.setEnabledFlag(flag)

    // Null here covers two cases: the connection has no diagnostics object, or setEnabledFlag
    // itself returned null.
    if (received == null) {
        return JsonNull.INSTANCE

    } else {
        val obj = JsonObject()
        // A successful call yields an object of the form {"result": received}.
        obj.addProperty("result", received)
        return obj
    }
}
