/*
 * Exposes two GET routes, restricted to the config section, that query an OPC UA discovery
 * endpoint through Milo's DiscoveryClient and return the results as JSON arrays. Each handler
 * reads one request parameter and blocks the request thread in runBlocking until the asynchronous
 * discovery call completes.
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
        .handler { req, _ -> findServers(req.getParameter("endpointUrl")) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/client/discovery/endpoints")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { req, _ -> getEndpoints(req.getParameter("discoveryUrl")) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()
}

private fun findServers(endpointUrl: String): JsonArray = runBlocking {

    // await rethrows a failed future's exception, so a failed lookup surfaces to the route handler
    // instead of returning a partial array.
    val apps = DiscoveryClient.findServers(endpointUrl).await()
    val jarray = JsonArray()

    apps.forEach { app ->
        val obj = JsonObject()
        obj.addProperty("applicationName", app.applicationName.text)

        val urls = JsonArray()
        // A null discoveryUrls list still yields an empty array, so every entry carries the key.
        app.discoveryUrls?.forEach { url ->
            urls.add(url)
        }
        obj.add("discoveryUrls", urls)

        jarray.add(obj)
    }

    jarray
}

private fun getEndpoints(discoveryUrl: String): JsonArray = runBlocking {

    val endpoints = DiscoveryClient.getEndpoints(discoveryUrl).await()
    val jarray = JsonArray()
    endpoints.forEach { endpoint ->
        try {
            val obj = JsonObject()
            // The requested URL is echoed into each entry so the caller can tell which discovery
            // endpoint it came from.
            obj.addProperty("discoveryUrl", discoveryUrl)
            obj.addProperty("endpointUrl", endpoint.endpointUrl)
            obj.addProperty("securityPolicy", SecurityPolicy.fromUri(endpoint.securityPolicyUri).toString())
            obj.addProperty("securityMode", endpoint.securityMode.toString())
            jarray.add(obj)
        } catch (e: Exception) {
            //ignored
        }
    }

    jarray
}
