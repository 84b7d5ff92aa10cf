/*
 * Mounts two JSON status routes that report diagnostics for an OPC-UA connection: one lists the
 * subscriptions of a named connection, and the other lists the nodes of one subscription on that
 * connection. Both handlers read the names from the path and look up diagnostics by connection
 * name through OpcUaConnection. They fall back to an empty list when no diagnostics are found. A
 * shared Gson with serializers for NodeId, UInteger and StatusCode renders the result, and both
 * routes need status section access.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import com.garvozo.ignition.gateway.opcua.client.connection.NodeDetails
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnection
import com.garvozo.ignition.gateway.opcua.client.connection.SubscriptionDetails

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

fun mountConnectionDiagnosticsRoutes(routeGroup: RouteGroup) {
    // Built once per mount and captured by both renderer lambdas, so both routes serialize Milo
    // NodeId, UInteger and StatusCode values through the same custom serializers.
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(NodeId::class.java, NodeIdSerializer())
        .registerTypeAdapter(UInteger::class.java, UIntegerSerializer())
        .registerTypeAdapter(StatusCode::class.java, StatusCodeSerializer())
        .create()

    //Allows for fetching subscription details for an OPC-UA connection
    routeGroup.newRoute("/status/connections/:connectionName/subscriptions")
        .handler { req, _ ->
            val connectionName = req.getParameter("connectionName")
            getSubscriptionDetails(connectionName)
        }
        .renderer { request -> gson.toJson(request) }
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()

    //Allows for fetching node details for a single subscription
    routeGroup.newRoute("/status/connections/:connectionName/subscriptions/:subscriptionName/nodes")
        .handler { req, _ ->
            val connectionName = req.getParameter("connectionName")
            val subscriptionName = req.getParameter("subscriptionName")
            getNodeDetails(connectionName, subscriptionName)
        }
        .renderer { request -> gson.toJson(request) }
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()
}

private fun getSubscriptionDetails(connectionName: String): List<SubscriptionDetails> {
    val connection = OpcUaConnection.getDiagnostics(connectionName)
    // An unknown connection name gives null diagnostics, so the route answers with an empty JSON
    // array "[]" instead of failing.
    return connection?.subscriptionDetails ?: emptyList()
}

private fun getNodeDetails(connectionName: String, subscriptionName: String): List<NodeDetails> {
    val connection = OpcUaConnection.getDiagnostics(connectionName)
    // A null from either the connection lookup or getNodeDetails, for example when the
    // subscription name is unknown, also ends as an empty list.
    return connection?.getNodeDetails(subscriptionName) ?: emptyList()
}
