/*
 * Registers three read-only GET routes that help a gateway client set up an OPC UA connection: one
 * finds the servers known to a discovery endpoint, one lists a server's endpoints along with
 * certificate details, and one tests whether a host accepts TCP connections. Each handler reads
 * one query parameter and blocks the servlet thread in runBlocking until Milo's DiscoveryClient
 * future or the socket connect finishes. It then builds a Gson tree, which the route's renderer
 * serialises through the shared pretty-printing Gson. Bad input is answered with sendError 400,
 * and discovery failures with 500. In both cases the discovery handlers return null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.JsonUtilities
import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.jsonschema.JsonType
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.PermissionType
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil
import com.garvozo.ignition.gateway.opcua.routes.api.v1.toJsonObject
import jakarta.servlet.http.HttpServletResponse
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.DiscoveryClient
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil

/**
 * Shared by all three renderers, so every response body is pretty-printed JSON built from the
 * JsonArray or JsonObject its handler returns.
 */
private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

/**
 * Used only in the two discovery catch blocks, so the cause of a 500 is logged with its stack
 * trace.
 */
private val log = LoggerEx.newBuilder().build("opcua-discovery-routes")

/**
 * OpenAPI tag that groups the three routes under one heading in the generated spec.
 */
const val OPC_UA_DISCOVERY_TAG = "opc-ua-server-discovery"

/**
 * Each route is only registered by its final mount() call, and all three are marked internal in
 * the OpenAPI metadata. The 400 and 500 responses declared for each route mirror the sendError
 * calls in the matching handler.
 */
fun mountDiscoveryRoutes(routeGroup: RouteGroup) {
    // The 200 schema matches the objects built in findServers: an applicationName string and a
    // discoveryUrls string array for each server.
    routeGroup.newRoute("/config/client/discovery/servers")
        .method(HttpMethod.GET)
        .type("application/json")
        .renderer { gson.toJson(it) }
        .handler { req, res -> findServers(req, res) }
        .requirePermission(PermissionType.READ)
        .openApi { api ->
            api.internal()
                .tag(OPC_UA_DISCOVERY_TAG)
                .summary("Get OPC UA Discovery Servers")
                .description("List all known")
                .queryParameter(
                    "endpointUrl",
                    "The url of the UA Discovery Server.",
                    true,
                    JsonType.STRING,
                    JsonUtilities.asJsonObject("endpointUrl", "opc.tcp://localhost:62541/discovery"),
                )
                .response(
                    200,
                    "Request successful",
                    "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.ARRAY)
                        .items { server ->
                            server.type(JsonType.OBJECT)
                                .property("applicationName", JsonType.STRING)
                                .property("discoveryUrls") { urls ->
                                    urls.type(JsonType.ARRAY)
                                        .items { url -> url.type(JsonType.STRING) }
                                }
                        }
                        .build(),
                )
                .response(
                    400,
                    "Missing required parameter 'endpointUrl'.",
                )
                .response(
                    500,
                    "Error retrieving discovery server information.",
                )
        }
        .mount()

    routeGroup.newRoute("/config/client/discovery/endpoints")
        .method(HttpMethod.GET)
        .type("application/json")
        .renderer { gson.toJson(it) }
        .handler { req, res -> getEndpoints(req, res) }
        .requirePermission(PermissionType.READ)
        .openApi { api ->
            api.internal()
                .tag(OPC_UA_DISCOVERY_TAG)
                .summary("Get OPC UA Endpoints")
                .description("Information about all endpoints found at the given URL.")
                .queryParameter(
                    "discoveryUrl",
                    "The OPC-UA Endpoint address.",
                    true,
                    JsonType.STRING,
                    JsonUtilities.asJsonObject("discoveryUrl", "localhost:4840"),
                )
                .response(
                    200,
                    "Successfully returned endpoint information.",
                    "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.ARRAY)
                        .items { item ->
                            item.property("discoveryUrl", JsonType.STRING)
                                .property("endpointUrl", JsonType.STRING)
                                .property("securityPolicy", JsonType.STRING)
                                .property("securityMode", JsonType.STRING)
                                .property("certificate", JsonType.STRING)
                                .property("certificateInfo") { certInfo ->
                                    certInfo.type(JsonType.OBJECT)
                                        .property("commonName", JsonType.STRING)
                                        .property("subject") { subject ->
                                            subject.property("cn", JsonType.STRING)
                                                .property("o", JsonType.STRING)
                                                .property("ou", JsonType.STRING)
                                                .property("l", JsonType.STRING)
                                                .property("st", JsonType.STRING)
                                                .property("c", JsonType.STRING)
                                        }
                                        .property("issuer") { issuer ->
                                            issuer.property("cn", JsonType.STRING)
                                                .property("o", JsonType.STRING)
                                                .property("ou", JsonType.STRING)
                                                .property("l", JsonType.STRING)
                                                .property("st", JsonType.STRING)
                                                .property("c", JsonType.STRING)
                                        }
                                }
                        }
                        .build(),
                )
                .response(
                    400,
                    "Missing required parameter 'discoveryUrl'.",
                )
                .response(
                    500,
                    "Error retrieving discovery server information.",
                )
        }
        .mount()

    // Declares no 500 response because hostCheck turns every connection failure into success=false
    // instead of an error status.
    routeGroup.newRoute("/config/client/host-check")
        .method(HttpMethod.GET)
        .type("application/json")
        .renderer { gson.toJson(it) }
        .handler { req, res -> hostCheck(req, res) }
        .requirePermission(PermissionType.READ)
        .openApi { api ->
            api.internal()
                .tag(OPC_UA_DISCOVERY_TAG)
                .summary("Check Host Availability")
                .description("Check to see if the given URL is reachable.")
                .queryParameter(
                    "hostUrl",
                    "The host URL to check.",
                    true,
                    JsonType.STRING,
                    JsonPrimitive("example.com"),
                )
                .response(
                    200,
                    "Success.",
                    "application/json",
                    SchemaUtil.builder().property("success", JsonType.BOOLEAN).build(),
                )
                .response(
                    400,
                    "Missing required parameter 'hostUrl'.",
                )
        }
        .mount()
}

/**
 * runBlocking lets the suspending await run on the servlet's request thread, and the thread waits
 * until discovery completes or fails.
 */
private fun findServers(req: RequestContext, res: HttpServletResponse): JsonArray? = runBlocking {
    val endpointUrlParam = req.getParameter("endpointUrl")
    // Treats both an absent and an empty parameter as missing, so either gives a 400.
    if (endpointUrlParam.isNullOrEmpty()) {
        res.sendError(
            HttpServletResponse.SC_BAD_REQUEST,
            "Missing required parameter 'endpointUrl'",
        )
        return@runBlocking null
    }
    val endpointUrl = urlCleaner(endpointUrlParam)
    if (endpointUrl.isNullOrEmpty()) {
        res.sendError(
            HttpServletResponse.SC_BAD_REQUEST,
            "Unsupported endpoint URL protocol. Only  TCP/binary transport (opc.tcp://) supported.",
        )
        return@runBlocking null
    }
    try {
        // Awaits Milo's FindServers result and keeps only the entries that pass
        // ServerApplicationFilter before they are turned into JSON.
        val servers = DiscoveryClient.findServers(endpointUrl).await()
            .stream()
            .filter(ServerApplicationFilter)
            .toList()
        JsonArray().apply {
            servers.forEach { server ->
                JsonObject().also {
                    it.addProperty("applicationName", server.applicationName.text)
                    // A null discoveryUrls list on a server yields an empty JSON array rather than
                    // a missing property.
                    it.add("discoveryUrls", JsonArray().apply { server.discoveryUrls?.forEach(::add) })
                }.let(::add)
            }
        }
    } catch (e: Exception) {
        // This catch covers both a failed or refused discovery call and any failure while building
        // the JSON. The message names the cleaned URL, not the raw parameter.
        val errorMsg = "Error retrieving discovery server information for endpoint Url '$endpointUrl'."
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMsg)
        log.error(errorMsg, e)
        null
    }
}

/**
 * Follows the same validation and blocking pattern as findServers, but asks the server for its
 * endpoint descriptions.
 */
private fun getEndpoints(req: RequestContext, res: HttpServletResponse): JsonArray? = runBlocking {
    val discoveryUrlParam = req.getParameter("discoveryUrl")
    if (discoveryUrlParam.isNullOrEmpty()) {
        res.sendError(
            HttpServletResponse.SC_BAD_REQUEST,
            "Missing required parameter 'discoveryUrl'",
        )
        return@runBlocking null
    }
    val discoveryUrl = urlCleaner(discoveryUrlParam)
    if (discoveryUrl.isNullOrEmpty()) {
        res.sendError(
            HttpServletResponse.SC_BAD_REQUEST,
            "Unsupported discovery URL protocol. Only TCP/binary transport (opc.tcp://) supported.",
        )
        return@runBlocking null
    }
    try {
        // Endpoints whose security policy URI SecurityPolicy does not recognise are dropped here.
        // That guarantees the later SecurityPolicy.fromUri call only sees known URIs.
        val endpoints = DiscoveryClient.getEndpoints(discoveryUrl).await()
            .filter { endpoint ->
                SecurityPolicy.fromUriSafe(endpoint.securityPolicyUri)
                    .isPresent
            }
        JsonArray().apply {
            endpoints.forEach { endpoint ->
                val certificateBytes = endpoint.serverCertificate.bytesOrEmpty()
                JsonObject().also { obj ->
                    // An undecodable certificate is reported as null instead of failing the request
                    val certInfo = runCatching {
                        CertificateUtil.decodeCertificate(certificateBytes)
                            .toJsonObject()
                    }.getOrElse { JsonNull.INSTANCE }

                    obj.addProperty(
                        "discoveryUrl",
                        discoveryUrl,
                    )
                    obj.addProperty("endpointUrl", endpoint.endpointUrl)
                    obj.addProperty("securityPolicy", SecurityPolicy.fromUri(endpoint.securityPolicyUri).toString())
                    obj.addProperty("securityMode", endpoint.securityMode.toString())
                    // Holds either the decoded certificate's JSON or JsonNull, so callers must
                    // allow certificateInfo to be null.
                    obj.add("certificateInfo", certInfo)
                    obj.addProperty(
                        "certificate",
                        Base64.getEncoder().encodeToString(certificateBytes),
                    )
                }.let(::add)
            }
        }
    } catch (e: Exception) {
        // Mirrors the catch in findServers: a 500 status with the cleaned discovery URL in the
        // message, plus a logged stack trace.
        val errorMsg = "Error retrieving endpoints from discovery server '$discoveryUrl`"
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMsg)
        log.error(errorMsg, e)
        null
    }
}

/**
 * Unlike the other two handlers, this does not pass the URL through urlCleaner, so any scheme is
 * accepted and EndpointUtil alone parses the host and port.
 */
private fun hostCheck(req: RequestContext, res: HttpServletResponse): JsonObject? = runBlocking {
    val hostUrl = req.getParameter("hostUrl") ?: ""
    // A missing or empty hostUrl sends a 400 and sets success to false without attempting a
    // connection.
    var success = if (hostUrl.isEmpty()) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'hostUrl'")
        false
    } else {
        val host = EndpointUtil.getHost(hostUrl)
        val port = EndpointUtil.getPort(hostUrl)
        val socket = Socket()
        // Connects with a 2000 ms timeout, and use closes the socket afterwards. Any exception,
        // such as a timeout, a refused connection or an unresolvable host, makes runCatching
        // report false.
        runCatching { socket.use { it.connect(InetSocketAddress(host, port), 2000) } }.isSuccess
    }
    // The success object is built even after a 400 was sent, so this handler never returns null.
    JsonObject().apply { addProperty("success", success) }
}

/**
 * Prefixes `opc.tcp://` when the URL has no scheme; returns null for any other scheme.
 */
private fun urlCleaner(url: String): String? {
    val supportedProtocol = "opc.tcp"
    var ret = url
    // An empty input skips all checks and is returned unchanged as "".
    if (url.isNotEmpty()) {
        val scheme = if (url.contains("://")) {
            url.substring(0, url.indexOf("://"))
        } else {
            ""
        }
        if (scheme.isEmpty()) {
            ret = "$supportedProtocol://$url"
        } else if (scheme != supportedProtocol) {
            return null
        }
    }

    // A URL whose scheme is already "opc.tcp" is returned exactly as given.
    return ret
}
