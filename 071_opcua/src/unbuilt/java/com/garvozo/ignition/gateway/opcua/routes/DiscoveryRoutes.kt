/*
 * Mounts two GET routes for OPC UA discovery, both limited to the config section. Each route takes
 * a URL from the query string, calls Milo's DiscoveryClient and returns a JSON array. findServers
 * lists the servers a discovery endpoint knows about, and getEndpoints lists the endpoints it
 * offers. Both block the request thread in runBlocking until the discovery future completes. A
 * failed future is rethrown by await, so it surfaces from the handler.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.stack.client.DiscoveryClient
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy

fun mountDiscoveryRoutes(routeGroup: RouteGroup) {
    routeGroup.newRoute("/config/client/discovery/servers")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { req, _ ->
            val endpointUrl = req.getParameter("endpointUrl")
            findServers(endpointUrl)
        }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/client/discovery/endpoints")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { req, _ ->
            val discoveryUrl = req.getParameter("discoveryUrl")
            getEndpoints(discoveryUrl)
        }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()
}

private fun findServers(endpointUrl: String): JsonArray = runBlocking {
    val servers = DiscoveryClient.findServers(endpointUrl).await()
    JsonArray().apply {
        for (server in servers) {
            val obj = JsonObject()
            // applicationName is localized text; only its text goes out and the locale is dropped.
            obj.addProperty("applicationName", server.applicationName.text)

            val array = JsonArray()
            // Null discoveryUrls still produce an empty "discoveryUrls" array rather than a
            // missing key.
            server.discoveryUrls?.forEach { array.add(it) }
            obj.add("discoveryUrls", array)

            add(obj)
        }
    }
}

private fun getEndpoints(discoveryUrl: String): JsonArray = runBlocking {
    val endpoints = DiscoveryClient.getEndpoints(discoveryUrl).await()
    JsonArray().apply {
        for (endpoint in endpoints) {
            // The try covers the whole object, so an endpoint that throws is left out entirely
            // while the remaining endpoints are still added.
            try {
                add(
                    JsonObject().apply {
                        // Each entry repeats the requested discovery URL next to the endpoint's
                        // own URL.
                        addProperty("discoveryUrl", discoveryUrl)
                        addProperty("endpointUrl", endpoint.endpointUrl)
                        addProperty(
                            "securityPolicy",
                            SecurityPolicy.fromUri(endpoint.securityPolicyUri).toString(),
                        )
                        addProperty("securityMode", endpoint.securityMode.toString())
                    },
                )
            } catch (ignored: java.lang.Exception) {
                // Discard unknown endpoint security policy
            }
        }
    }
}
