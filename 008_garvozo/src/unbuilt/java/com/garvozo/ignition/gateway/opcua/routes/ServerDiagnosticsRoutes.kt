/*
 * Mounts three status routes that look up OPC UA server diagnostics by the connectionName path
 * segment. The server and sessions routes return the diagnostics object or session map as JSON,
 * using one shared Gson instance. The POST enabledflag route changes the diagnostics enabled flag.
 * All three routes share the STATUS_SECTION access restriction.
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
import kotlin.Pair

fun mountServerDiagnosticsRoutes(routeGroup: RouteGroup) {
    // Kotlin Pair values in the diagnostics are written by DiagnosticPairSerializer rather than
    // Gson's default field-by-field output.
    val gson = GsonBuilder().registerTypeAdapter(
        Pair::class.java,
        DiagnosticPairSerializer()
    ).create()

    routeGroup.newRoute("/status/diagnostics/:connectionName/server")
        .handler { req, _ ->
            getServerDiagnostics(req.getParameter("connectionName"))
        }
        .renderer { gson.toJson(it) }
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()

    routeGroup.newRoute("/status/diagnostics/:connectionName/sessions")
        .handler { req, _ ->
            getSessionDiagnostics(req.getParameter("connectionName"))
        }
        .renderer { gson.toJson(it) }
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()

    routeGroup.newRoute("/status/diagnostics/:connectionName/enabledflag/:value")
        .handler { req, _ ->
            val connectionName = req.getParameter("connectionName")
            // The !! throws if the value segment is missing. toBoolean gives true only for "true"
            // in any letter case, so "TRUE" gives true and "1" or "yes" give false.
            val value = req.getParameter("value")!!.toBoolean()

            setEnabledFlag(connectionName, value)
        }
        .method(HttpMethod.POST)
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()
}

/**
 * Returns null when no diagnostics exist for the name, so the renderer receives null.
 */
private fun getServerDiagnostics(connectionName: String): ServerInformation? {
    return OpcUaConnection.getServerDiagnostics(connectionName)?.serverDiagnostics
}

private fun getSessionDiagnostics(connectionName: String): Map<String, SessionInfo>? {
    return OpcUaConnection.getServerDiagnostics(connectionName)?.sessionDiagnostics
}

/**
 * Returns {"result": x}, where x is the value from diag.setEnabledFlag. It returns JsonNull if the
 * connection has no diagnostics or that call returns null.
 */
private fun setEnabledFlag(connectionName: String, value: Boolean): JsonElement {
    return OpcUaConnection.getServerDiagnostics(connectionName)
        ?.let { diag ->
            diag.setEnabledFlag(value)?.let {
                JsonObject().apply {
                    addProperty("result", it)
                }
            }
        } ?: JsonNull.INSTANCE
}
