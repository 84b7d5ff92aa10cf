/*
 * Mounts two read-permission REST endpoints that list subscription diagnostics for an OPC UA
 * connection, and the nodes within one of its subscriptions. Both routes take names from the path
 * and look up the connection's diagnostics by name. They serialize the result with a Gson instance
 * that has adapters for NodeId, UInteger and StatusCode. An unknown connection sets status 404 and
 * returns null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.jsonschema.JsonType
import com.garvozo.ignition.gateway.dataroutes.PermissionType
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil
import com.garvozo.ignition.gateway.opcua.client.connection.NodeDetails
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnection
import com.garvozo.ignition.gateway.opcua.client.connection.SubscriptionDetails
import jakarta.servlet.http.HttpServletResponse
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

/**
 * Groups both routes under one tag in the generated OpenAPI document.
 */
const val CONNECTION_DIAGNOSTICS_TAG = "connection-diagnostics"

fun mountConnectionDiagnosticsApiRoutes(routeGroup:RouteGroup) {
    // One Gson instance is shared by both routes, for item serialization and for rendering the
    // response.
    val gson = GsonBuilder()
        .registerTypeAdapter(NodeId::class.java, NodeIdSerializer())
        .registerTypeAdapter(UInteger::class.java, UIntegerSerializer())
        .registerTypeAdapter(StatusCode::class.java, StatusCodeSerializer())
        .create()

    // The path parameter in ":connectionName" is read back by that same name inside the handler.
    routeGroup.newRoute("/status/connections/:connectionName/subscriptions")
        .itemListHandler { req, res ->
            val connectionName = req.getParameter("connectionName")!!

            // Asserts that the response is non-null, because the helper writes the 404 status into
            // it.
            getSubscriptionDetails(connectionName, res!!)
        }
        .itemSchema(SchemaUtil.fromType(SubscriptionDetails::class.java))
        .searchFields("name", "id")
        .itemSerializer(gson)
        .renderer { gson.toJson(it) }
        .requirePermission(PermissionType.READ)
        .openApi { api ->
            api.internal()
                .tag(CONNECTION_DIAGNOSTICS_TAG)
                .summary("Get Connection Subscriptions")
                .description("Returns information about the subscriptions on the given connection.")
                .pathParameter("connectionName", "The name of the OPC UA connection.", JsonType.STRING)
                .response(HttpServletResponse.SC_OK, "Diagnostic information returned successfully.")
                .response(HttpServletResponse.SC_NOT_FOUND, "Connection name not found.")
        }
        .mount()

    // The nested route needs both names to be present, and the "!!" assertions throw if either is
    // missing.
    routeGroup.newRoute("/status/connections/:connectionName/subscriptions/:subscriptionName/nodes")
        .itemListHandler { req, res ->
            val connectionName = req.getParameter("connectionName")!!
            // The subscription name is passed straight to the diagnostics lookup and is not
            // checked here.
            val subscriptionName = req.getParameter("subscriptionName")!!

            getNodeDetails(connectionName, subscriptionName, res!!)
        }
        .itemSchema(SchemaUtil.fromType(NodeDetails::class.java))
        .searchFields(
            "nodeId",
            "statusCode",
            "clientHandle",
            "requestedSamplingInterval",
            "revisedSamplingInterval",
            "requestedQueueSize",
            "revisedQueueSize"
        )
        .itemSerializer(gson)
        .renderer { gson.toJson(it) }
        .requirePermission(PermissionType.READ)
        .openApi { api ->
            api.internal()
                .tag(CONNECTION_DIAGNOSTICS_TAG)
                .summary("Get Subscription Details")
                .description("Returns information about the individual subscription nodes for the given connection and subscription names.")
                .pathParameter("connectionName", "The name of the OPC UA connection.", JsonType.STRING)
                .pathParameter("subscriptionName", "The name of the subscription.", JsonType.STRING)
                .response(HttpServletResponse.SC_OK, "Diagnostic information returned successfully.")
                .response(HttpServletResponse.SC_NOT_FOUND, "Connection and/or subscription name not found.")
        }
        .mount()
}

/**
 * Returns null after setting 404 when no diagnostics exist for the connection name. Otherwise it
 * returns the connection's subscription list.
 */
private fun getSubscriptionDetails(connectionName:String, response:HttpServletResponse):List<SubscriptionDetails>? {
    val connectionDiagnostics = OpcUaConnection.getConnectionDiagnostics(connectionName)
    if (connectionDiagnostics == null) {
        response.status = HttpServletResponse.SC_NOT_FOUND
        return null
    }
    return connectionDiagnostics.subscriptionDetails
}

/**
 * Only the connection lookup sets 404 here. Whatever getNodeDetails returns for the subscription
 * name is passed through as is.
 */
private fun getNodeDetails(connectionName:String, subscriptionName:String, response:HttpServletResponse):List<NodeDetails>? {
    val connectionDiagnostics = OpcUaConnection.getConnectionDiagnostics(connectionName)
    if (connectionDiagnostics == null) {
        response.status = HttpServletResponse.SC_NOT_FOUND
        return null
    }
    return connectionDiagnostics.getNodeDetails(subscriptionName)
}
