/*
 * Exposes read-only OPC UA connection diagnostics as JSON. One route lists a connection's
 * subscriptions, and the other lists the nodes of one named subscription. Both take their names
 * from the path, look up the connection's diagnostics through OpcUaConnection, and return an empty
 * list when nothing is found. A single Gson built at mount time renders both results, with
 * adapters so that NodeId, UInteger and StatusCode values serialize through the given serializers.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import com.garvozo.ignition.gateway.opcua.client.connection.NodeDetails
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnection
import com.garvozo.ignition.gateway.opcua.client.connection.SubscriptionDetails
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

internal fun mountConnectionDiagnosticsRoutes(routeGroup: RouteGroup) {
    // Created once per mount call and captured by both renderer lambdas, so the two routes share
    // one instance.
    val gson = GsonBuilder()
        .registerTypeAdapter(NodeId::class.java, NodeIdSerializer())
        .registerTypeAdapter(UInteger::class.java, UIntegerSerializer())
        .registerTypeAdapter(StatusCode::class.java, StatusCodeSerializer())
        .create()

    routeGroup.newRoute("/status/connections/:connectionName/subscriptions")
        .handler { req, _ ->
            val connectionName = req.getParameter("connectionName")
            getSubscriptionDetails(connectionName)
        }
        .renderer { gson.toJson(it) }
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()

    routeGroup.newRoute("/status/connections/:connectionName/subscriptions/:subscriptionName/nodes")
        .handler { req, _ ->
            val connectionName = req.getParameter("connectionName")
            val subscriptionName = req.getParameter("subscriptionName")
            getNodeDetails(connectionName, subscriptionName)
        }
        .renderer { gson.toJson(it) }
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()
}

private fun getSubscriptionDetails(connectionName: String): List<SubscriptionDetails> {
    val connectionDiagnostics = OpcUaConnection.getConnectionDiagnostics(connectionName)
    // An unknown connection name gives null diagnostics and renders as [] rather than an error.
    return connectionDiagnostics?.getSubscriptionDetails().orEmpty()
}

private fun getNodeDetails(connectionName: String, subscriptionName: String): List<NodeDetails> {
    val connectionDiagnostics = OpcUaConnection.getConnectionDiagnostics(connectionName)
    // Same fallback; a null from getNodeDetails also becomes [].
    return connectionDiagnostics?.getNodeDetails(subscriptionName).orEmpty()
}
