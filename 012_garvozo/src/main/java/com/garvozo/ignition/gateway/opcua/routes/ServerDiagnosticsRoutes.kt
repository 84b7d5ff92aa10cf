/*
 * Exposes gateway HTTP routes that read server and session diagnostics for a named OPC UA
 * connection and switch its diagnostics flag. Each handler takes the connectionName path parameter
 * and passes it, with the servlet response, to a private helper that finds the connection through
 * OpcUaConnection.getServerDiagnostics. When the lookup or a needed value comes back null, the
 * helper sets the HTTP status itself and returns null, so status codes are decided in the helpers
 * rather than in the route builders. The read routes need READ permission, and the flag route
 * needs POST and WRITE.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.JsonUtilities
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.jsonschema.JsonType
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.PermissionType
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnection
import com.garvozo.ignition.gateway.opcua.client.connection.ServerInformation
import com.garvozo.ignition.gateway.opcua.client.connection.SessionDiagnostics
import jakarta.servlet.http.HttpServletResponse

/**
 * Shared OpenAPI tag, so all three routes are grouped together in the generated API description.
 */
const val SERVER_DIAGNOSTICS = "server-diagnostics"

fun mountServerDiagnosticsApiRoutes(routeGroup: RouteGroup) {
    // One Gson instance, with the Pair adapter registered, serves both the server route's renderer
    // and the session route's item serializer; the flag route returns a ready-built JsonElement
    // instead.
    val gson = GsonBuilder()
        .registerTypeAdapter(Pair::class.java, DiagnosticPairSerializer())
        .create()

    // The handler's return value, a ServerInformation or null, is what the renderer below turns
    // into JSON.
    routeGroup.newRoute("/diagnostics/:connectionName/server")
        .handler { req, res ->
            getServerDiagnostics(req.getParameter("connectionName")!!, res!!)
        }
        .renderer { result ->
            gson.toJson(result)
        }
        .type("application/json")
        .requirePermission(PermissionType.READ)
        .openApi { api ->
            api.internal()
                .tag(SERVER_DIAGNOSTICS)
                .summary("Get Server Diagnostics")
                .description("Diagnostic information for the given OPC Server connection")
                .pathParameter(
                    "connectionName",
                    "The name of the OPC Server connection.",
                    true,
                    JsonType.STRING,
                    JsonUtilities.asJsonObject("connectionName", "myConnection"),
                ).response(
                    200,
                    "Diagnostic information returned successfully.",
                    "application/json",
                    SchemaUtil.fromType(ServerInformation::class.java),
                ).response(
                    404,
                    "Connection not found.",
                )
        }.mount()

    // The handler returns a list rather than one object, so its items are serialized with the
    // shared Gson and described by the SessionDiagnostics schema.
    routeGroup.newRoute("/diagnostics/:connectionName/sessions")
        .itemListHandler { req, res ->
            val connectionName = req.getParameter("connectionName")!!
            if (connectionName.isEmpty()) {
                res.setStatus(HttpServletResponse.SC_BAD_REQUEST)
            }

            getSessionDiagnostics(connectionName, res!!)
        }
        .searchFields("sessionId")
        .itemSerializer(gson)
        .itemSchema(SchemaUtil.fromType(SessionDiagnostics::class.java))
        .requirePermission(PermissionType.READ)
        .openApi { api ->
            api.internal()
                .tag(SERVER_DIAGNOSTICS)
                .summary("Get Session Diagnostics")
                .description("Session information for the given OPC Server connection.")
                .pathParameter(
                    "connectionName",
                    "The name of the OPC Server connection.",
                    true,
                    JsonType.STRING,
                    JsonUtilities.asJsonObject("connectionName", "myConnection"),
                ).response(
                    200,
                    "Session information returned successfully.",
                )
                .response(
                    404,
                    "Connection not found.",
                )
        }.mount()

    routeGroup.newRoute("/diagnostics/:connectionName/enabledflag/:value")
        .handler { req, res ->
            val connectionName = req.getParameter("connectionName")!!
            // String.toBoolean() is true only for "true" in any letter case, so any other text,
            // such as "1" or "yes", sets the flag to false rather than failing.
            val value = req.getParameter("value")!!.toBoolean()
            setEnabledFlag(connectionName, value, res!!)
        }
        .method(HttpMethod.POST)
        .type("application/json")
        .requirePermission(PermissionType.WRITE)
        .openApi { api ->
            api.internal()
                .tag(SERVER_DIAGNOSTICS)
                .summary("Enable/Disable Diagnostics Flag")
                .description("Enable or disable the diagnostics flag on the given opc server.")
                .pathParameter(
                    "connectionName",
                    "",
                    true,
                    JsonType.STRING,
                    JsonUtilities.asJsonObject("connectionName", "myConnection"),
                ).pathParameter(
                    "value",
                    "The boolean value to set the connection's diagnostics flag.",
                    true,
                    JsonType.BOOLEAN,
                    JsonUtilities.asJsonObject("value", true),
                ).response(
                    200,
                    "Request handled; `result` indicates whether the write to the server succeeded.",
                    "application/json",
                    SchemaUtil.builder().apply {
                        // The 200 body holds only this one boolean property, which matches the
                        // object that setEnabledFlag builds.
                        property("result", JsonType.BOOLEAN)
                    }.build(),
                ).response(404, "Connection not found.")
        }.mount()
}

private fun getServerDiagnostics(
    connectionName: String,
    response: HttpServletResponse,
): ServerInformation? {
    // An empty name is rejected with 400 before any lookup is tried.
    if (connectionName.isEmpty()) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST)
        return null
    }

    // The safe call gives null both when no connection has that name and when the found object
    // returns no server information, and both cases end in 404 below.
    val serverInformation = OpcUaConnection.getServerDiagnostics(connectionName)
        ?.getServerDiagnostics()
    if (serverInformation == null) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND)
        return null
    }

    return serverInformation
}

private fun getSessionDiagnostics(
    connectionName: String,
    response: HttpServletResponse,
): List<SessionDiagnostics>? {
    // A missing connection or a null session map gives 404, but an empty map is not an error and
    // yields an empty list.
    val sessions = OpcUaConnection.getServerDiagnostics(connectionName)
        ?.getSessionDiagnostics()
    if (sessions == null) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND)
        return null
    }

    // Each map entry, keyed by session id, becomes one SessionDiagnostics, and the list follows
    // the map's iteration order; for example, two sessions give two items.
    val sessionData = sessions.entries.map { (sessionId, sessionInfo) ->
        SessionDiagnostics(sessionId, sessionInfo)
    }
    return sessionData
}

private fun setEnabledFlag(
    connectionName: String,
    value: Boolean,
    response: HttpServletResponse,
): JsonElement? {
    // Only a missing connection gives 404 with no body; once the connection is found, the response
    // carries a result object whether the write succeeded or not.
    val diagnostics = OpcUaConnection.getServerDiagnostics(connectionName)
    if (diagnostics == null) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND)
        return null
    }

    // A null result from the write counts as a failed write.
    val map = JsonObject()
    map.addProperty("result", diagnostics.setEnabledFlag(value) == true)
    return map
}
