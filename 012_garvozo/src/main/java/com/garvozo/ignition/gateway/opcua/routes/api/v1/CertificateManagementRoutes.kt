/*
 * Mounts three HTTP routes under /api/v1/:routeType/certificate that regenerate the OPC UA
 * module's server or client certificate, describe it as JSON, or let it be downloaded. Each
 * handler reads the routeType path segment. The read handlers resolve it to a certificate through
 * getCertificate, while regeneration compares it against RouteType values directly. Regeneration
 * parses the request body into CertificateInfo with GSON and hands a day-based Period to
 * OpcUaModule. The two read routes require READ permission and regeneration requires WRITE.
 */
package com.garvozo.ignition.gateway.opcua.routes.api.v1

import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.jsonschema.JsonType
import com.garvozo.ignition.common.util.DigestBuilder
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.PermissionType
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.routes.getCertificateSchema
import com.garvozo.ignition.gateway.opcua.routes.getCertPrincipalJson
import com.garvozo.ignition.gateway.opcua.util.x500.commonName

import jakarta.servlet.http.HttpServletResponse

import java.security.cert.X509Certificate
import java.time.Period

import org.apache.commons.io.IOUtils

const val CERTIFICATE_MANAGEMENT_TAG: String = "certificate-management"
/**
 * Shared parser whose registered CertInfoDeserializer performs every CertificateInfo conversion in
 * regenerateCertificate.
 */
private val GSON = GsonBuilder().registerTypeAdapter(CertificateInfo::class.java, CertInfoDeserializer()).create()

internal fun mountCertificateManagementRoutes(routeGroup: RouteGroup) {
    // POST route taking a JSON body; the handler's Boolean result is whatever
    // regenerateCertificate returns.
    routeGroup.newRoute("/api/v1/:routeType/certificate/regenerate")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler { req, res -> regenerateCertificate(req, res) }
        .requirePermission(PermissionType.WRITE)
        .acceptedTypes("application/json")
        .openApi { api ->
            api.tag(CERTIFICATE_MANAGEMENT_TAG)
                .summary("Regenerate Certificate")
                .description("Regenerate a certificate of the given type.")
                .pathParameter(
                    "routeType",
                    "The type of certificate to regenerate. Options are 'server' or 'client'.",
                    JsonType.STRING,
                    JsonPrimitive("server"),
                )
                .requestBody(
                    "Request body containing details about the certificate to regenerate.",
                    true,
                    "application/json",
                    SchemaUtil.fromType(CertificateInfo::class.java),
                )
                .response(
                    200,
                    "Successfully regenerated certificate.",
                )
                .response(
                    400,
                    "Missing required parameter.",
                )
                .response(
                    500,
                    "Error while regenerating certificate.",
                )
        }
        .mount()

    // The handler asserts that routeType is present with !!, which holds because routeType is a
    // segment of this route's own path pattern.
    routeGroup.newRoute("/api/v1/:routeType/certificate")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { req, res ->
            getCertificateAsJson(req.getParameter("routeType")!!, res)
        }
        .openApi { api ->
            api.tag(CERTIFICATE_MANAGEMENT_TAG)
                .summary("Get Certificate")
                .description("Get the server or client certificate for the Ignition OPC-UA Module")
                .pathParameter(
                    "routeType",
                    "The type of certificate to view. Options are 'server' or 'client'.",
                    JsonType.STRING,
                    JsonPrimitive("server"),
                )
                .response(
                    200,
                    "Successfully retrieved certificate.",
                    "application/json",
                    getCertificateSchema(),
                )
                .response(
                    500,
                    "Error retrieving certificate.",
                )
        }
        .requirePermission(PermissionType.READ)
        .mount()

    // Streams the raw certificate bytes, matching the binary string schema declared for the 200
    // response.
    routeGroup.newRoute("/api/v1/:routeType/certificate/download")
        .method(HttpMethod.GET)
        .type("application/octet-stream")
        .handler { ctx, response ->
            getCertificateAsDownload(ctx.getParameter("routeType")!!, response)
        }
        .requirePermission(PermissionType.READ)
        .openApi { api ->
            api.tag(CERTIFICATE_MANAGEMENT_TAG)
                .summary("Download Certificate")
                .description("Download Certificate for the given type.")
                .pathParameter(
                    "routeType",
                    "The type of certificate to download. Options are 'server' or 'client'.",
                    JsonType.STRING,
                    JsonPrimitive("server"),
                )
                .response(
                    200,
                    "Successfully download certificate.",
                    "application/octet-stream",
                    SchemaUtil.builder().type(JsonType.STRING).format("binary").build(),
                )
        }.mount()
}

/**
 * Any failure while reading or parsing the body is answered with 400 and a message naming
 * validPeriodDays, whatever the real cause, and nothing is regenerated.
 */
private fun regenerateCertificate(req: RequestContext, res: HttpServletResponse): Boolean {
    val type = req.getParameter("routeType")
    val certInfo: CertificateInfo = try {
        GSON.fromJson(req.readBody(), CertificateInfo::class.java)
    } catch (ex: Exception) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'validPeriodDays'.")
        return false
    }
    try {
        // Only the exact lowercase values "client" or "server" match. The client branch never
        // passes DNS names or IP addresses, even when the body contains them.
        if (type == RouteType.CLIENT.value) {
            // For example, validPeriodDays 365 becomes a Period of 365 days.
            val period: Period = Period.ofDays(certInfo.validPeriodDays)
            OpcUaModule.regenerateClientCertificate(period)
        } else if (type == RouteType.SERVER.value) {
            val period: Period = Period.ofDays(certInfo.validPeriodDays)
            // Absent names or addresses become empty lists, so the module always receives non-null
            // lists.
            val dnsNames = certInfo.dnsNames ?: listOf()
            val ipAddresses = certInfo.ipAddresses ?: listOf()
            OpcUaModule.regenerateServerCertificate(period, dnsNames, ipAddresses)
        }
        return true
    } catch (ex: Exception) {
        LoggerEx.newBuilder().build(OpcUaModule::class.java.name)
            .errorf("Error regenerating OPC UA %s certificate:", type, ex)
        res.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
        return false
    }
}

private fun getCertificateAsDownload(type: String, response: HttpServletResponse): Any? {
    // Headers are set before any bytes are copied; for type "server" the suggested filename is
    // ignition-server.der.
    response.setHeader("Content-Type", "application/x-x509-ca-cert")
    response.setHeader("Content-disposition", "attachment; filename=\"ignition-$type.der\"")
    try {
        // getEncoded yields the DER bytes. For an unknown type, getCertificate returns null and
        // the !! throws; the catch turns that into 404, just as it does for any copy failure.
        getCertificate(type)!!.encoded.inputStream().use {
            IOUtils.copy(it, response.outputStream)
        }
    } catch (ex: Exception) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND)
    }
    return null
}

private fun getCertificateAsJson(type: String, response: HttpServletResponse): JsonObject {
    response.setHeader("Content-Type", "application/json")
    response.setHeader("Content-disposition", "inline")
    // For an unknown type cert is null, so no name fields are added, and expiration becomes the
    // string "null" because toString is called on a null value.
    val cert = getCertificate(type)
    // The signature is the SHA-1 hex digest of the certificate's DER encoding, that is, its
    // fingerprint.
    val signature = DigestBuilder.sha1().update(cert?.encoded).buildHexString()
    val obj = JsonObject()
    try {
        cert?.let {
            obj.add("commonName", JsonPrimitive(it.subjectX500Principal.commonName()))
            obj.add("issuer", getCertPrincipalJson(cert.issuerX500Principal))
            obj.add("subject", getCertPrincipalJson(cert.subjectX500Principal))
        }
    } catch (ex: Exception) {
        LoggerEx.newBuilder().build(OpcUaModule::class.java.name)
            .debug("Error retrieving OPC UA certificate: ", ex)
        response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
    }
    obj.add("signature", JsonPrimitive(signature))
    obj.add("expiration", JsonPrimitive(cert?.notAfter?.toInstant().toString()))
    return obj

}

// Unknown route types yield no certificate.
private fun getCertificate(type: String): X509Certificate? {
    // Matching is exact on RouteType.value, so "SERVER" or "Server" falls through to the null
    // branch.
    return if (type == RouteType.CLIENT.value) {
        OpcUaModule.clientCertificate
    } else if (type == RouteType.SERVER.value) {
        OpcUaModule.serverCertificate
    } else {
        null
    }
}
