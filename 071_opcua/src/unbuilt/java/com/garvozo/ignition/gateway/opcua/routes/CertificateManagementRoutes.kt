/*
 * Serves the gateway's OPC UA client and server certificates over HTTP. One route regenerates a
 * certificate from a JSON body, one describes it as JSON, and one streams it as a file. The
 * :routeType path segment is compared against RouteType values to pick the certificate, and
 * getCertificate returns null for any other value. All three routes are restricted to the config
 * section. Regeneration parses the body with the shared GSON, which hands CertificateInfo to
 * CertInfoDeserializer.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.util.DigestBuilder
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.util.x500.commonName
import com.garvozo.ignition.gateway.opcua.util.x500.countryName
import com.garvozo.ignition.gateway.opcua.util.x500.localityName
import com.garvozo.ignition.gateway.opcua.util.x500.organizationName
import com.garvozo.ignition.gateway.opcua.util.x500.organizationalUnitName
import com.garvozo.ignition.gateway.opcua.util.x500.stateName
import java.security.cert.X509Certificate
import javax.servlet.http.HttpServletResponse
import org.apache.commons.io.IOUtils

/**
 * Built once for the file and used only for request bodies; the registered adapter makes
 * CertificateInfo parse through CertInfoDeserializer.
 */
private val GSON: Gson = GsonBuilder()
    .registerTypeAdapter(CertificateInfo::class.java, CertInfoDeserializer())
    .create()

internal fun mountCertificateManagementRoutes(routeGroup: RouteGroup) {

    routeGroup.newRoute("/config/:routeType/certificate/regenerate")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler { req, _ -> regenerateCertificate(req) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/:routeType/certificate")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { req, resp ->
            val type = req.getParameter("routeType")
            getCertificateAsJson(type, resp)
        }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/:routeType/certificate/download")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { req, resp ->
            val type = req.getParameter("routeType")
            getCertificateAsDownload(type, resp)
        }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()
}

/**
 * Returns false when the body parses to null or the module call throws. Returns true after a
 * successful call, and also when routeType matches neither branch, because the when then does
 * nothing. A malformed body throws from fromJson, which sits outside the try.
 */
private fun regenerateCertificate(req: RequestContext): Boolean {
    val type = req.getParameter("routeType")
    val json = req.readBody()
    val certInfo =
        GSON.fromJson(json, CertificateInfo::class.java) ?: return false

    try {
        when (type) {
            RouteType.CLIENT.value -> {
                // Only the validity period reaches the client call; dnsNames and ipAddresses are
                // not used here.
                OpcUaModule.regenerateClientCertificate(certInfo.validPeriodDays)
            }

            RouteType.SERVER.value -> {
                OpcUaModule.regenerateServerCertificate(
                    certInfo.validPeriodDays,
                    certInfo.dnsNames,
                    certInfo.ipAddresses
                )
            }
        }
    } catch (e: Exception) {
        LoggerEx.newBuilder().build(OpcUaModule::class.java.name)
            .errorf("Error regenerating OPC UA %s certificate:", type, e)
        return false
    }

    return true
}

/**
 * Writes the DER bytes straight to the response body and returns null. Headers are set first. If
 * no certificate matches, the !! throws and the catch sends 404.
 */
private fun getCertificateAsDownload(type: String, response: HttpServletResponse): Any? {
    response.setHeader("Content-Type", "application/x-x509-ca-cert")
    // The path segment is inserted as given; for example, a routeType of abc yields
    // ignition-abc.der.
    response.setHeader("Content-disposition", "attachment; filename=\"ignition-$type.der\"")

    try {
        val cert = getCertificate(type, response)

        // encoded is the certificate's DER form; use closes the byte stream after the copy.
        cert!!.encoded.inputStream().use { input ->
            IOUtils.copy(input, response.outputStream)
        }
    } catch (e: Exception) {
        // Any failure, whether a missing certificate or a copy error, maps to 404.
        response.sendError(HttpServletResponse.SC_NOT_FOUND)
    }

    return null
}

/**
 * Returns issuer and subject maps plus signature and expiration. Without a certificate, only
 * signature and expiration are set, and expiration is a JSON null.
 */
private fun getCertificateAsJson(type: String, response: HttpServletResponse): JsonObject {
    response.setHeader("Content-Type", "application/json")
    response.setHeader("Content-disposition", "inline")

    val cert = getCertificate(type, response)

    // Computed before the try, so a failure here is not caught below.
    val signature = DigestBuilder.sha1().update(cert?.encoded).buildHexString()

    val obj = JsonObject()
    try {
        cert?.let {
            val issuerObj = JsonObject()
            // Each attribute absent from the name becomes an empty string, so all six keys are
            // present whenever the principal is non-null.
            it.issuerX500Principal?.let { issuerPrincipal ->
                issuerObj.add("cn", JsonPrimitive(issuerPrincipal.commonName().orEmpty()))
                issuerObj.add("o", JsonPrimitive(issuerPrincipal.organizationName().orEmpty()))
                issuerObj.add("ou", JsonPrimitive(issuerPrincipal.organizationalUnitName().orEmpty()))
                issuerObj.add("l", JsonPrimitive(issuerPrincipal.localityName().orEmpty()))
                issuerObj.add("st", JsonPrimitive(issuerPrincipal.stateName().orEmpty()))
                issuerObj.add("c", JsonPrimitive(issuerPrincipal.countryName().orEmpty()))
            }
            // The issuer object is added even when empty. If building the subject then throws, the
            // result keeps issuer and the error is logged only at debug level.
            obj.add("issuer", issuerObj)

            val subjectObj = JsonObject()
            it.subjectX500Principal?.let { subjectPrincipal ->
                subjectObj.add("cn", JsonPrimitive(subjectPrincipal.commonName().orEmpty()))
                subjectObj.add("o", JsonPrimitive(subjectPrincipal.organizationName().orEmpty()))
                subjectObj.add("ou", JsonPrimitive(subjectPrincipal.organizationalUnitName().orEmpty()))
                subjectObj.add("l", JsonPrimitive(subjectPrincipal.localityName().orEmpty()))
                subjectObj.add("st", JsonPrimitive(subjectPrincipal.stateName().orEmpty()))
                subjectObj.add("c", JsonPrimitive(subjectPrincipal.countryName().orEmpty()))
            }
            obj.add("subject", subjectObj)
        }
    } catch (e: Exception) {
        LoggerEx.newBuilder().build(OpcUaModule::class.java.name)
            .debug("Error retrieving OPC UA certificate: ", e)
    }

    // Set after the try, so these two keys appear even when the name fields fail.
    obj.addProperty("signature", signature)
    obj.addProperty("expiration", cert?.notAfter?.toString())

    return obj
}

/**
 * Any type other than the client or server value yields null.
 */
private fun getCertificate(type: String, response: HttpServletResponse): X509Certificate? {
    val cert = when (type) {
        RouteType.CLIENT.value -> OpcUaModule.getClientCertificate()
        RouteType.SERVER.value -> OpcUaModule.getServerCertificate()
        else -> null
    }
    return cert
}
