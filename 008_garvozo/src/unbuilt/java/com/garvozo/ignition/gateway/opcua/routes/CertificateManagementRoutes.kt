/*
 * Mounts three HTTP routes, all limited to the config section, that act on the OPC UA client or
 * server certificate chosen by the routeType path segment: POST regenerate, GET a JSON summary and
 * GET the DER bytes as a download. Each handler passes routeType to a private function, and the
 * two GET paths fetch the certificate through getCertificate, which compares routeType with the
 * RouteType values. Regeneration reads the body with the module-level GSON, which parses it into
 * CertificateInfo through CertInfoDeserializer, then hands the values to OpcUaModule. GSON is the
 * only state the functions share.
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
import java.io.ByteArrayInputStream
import java.security.cert.X509Certificate
import javax.servlet.http.HttpServletResponse
import org.apache.commons.io.IOUtils

/**
 * Registering the deserializer makes fromJson build CertificateInfo through CertInfoDeserializer
 * instead of by reflection.
 */
private val GSON: Gson = GsonBuilder().registerTypeAdapter(
    CertificateInfo::class.java,
    CertInfoDeserializer()
).create()

/**
 * Mounts the routes for OPC-UA certificate management
 */
fun mountCertificateManagementRoutes(routeGroup: RouteGroup) {
    // The handler's Boolean is the route's result: true when regeneration ran without throwing,
    // false on an unparsable body or a thrown error.
    routeGroup.newRoute("/config/:routeType/certificate/regenerate")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler { ctx, _ ->
            regenerateCertificate(ctx)
        }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    // The JSON summary's issuer and subject names come from the x500 helpers imported above.
    routeGroup.newRoute("/config/:routeType/certificate")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { ctx, response ->
            val routeType = ctx.getParameter("routeType")
            getCertificateAsJson(routeType, response)
        }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    // Here the handler writes the bytes to the response itself and returns null.
    routeGroup.newRoute("/config/:routeType/certificate/download")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { ctx, response ->
            val routeType = ctx.getParameter("routeType")
            getCertificateAsDownload(routeType, response)
        }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()
}

/**
 * Regenerates a certificate (either OPC-UA client or server) based on the given parameters
 */
private fun regenerateCertificate(ctx: RequestContext): Boolean {
    val routeType = ctx.getParameter("routeType")
    // A null parse result ends the request with false before OpcUaModule is touched.
    val theseDetails = GSON.fromJson(ctx.readBody(), CertificateInfo::class.java) ?: return false

    return try {
        // The client certificate takes only the validity days, while the server certificate also
        // takes the DNS names and IP addresses.
        if (routeType == RouteType.CLIENT.value) {
            OpcUaModule.regenerateClientCertificate(theseDetails.validPeriodDays)
        } else if (routeType == RouteType.SERVER.value) {
            OpcUaModule.regenerateServerCertificate(
                theseDetails.validPeriodDays,
                theseDetails.dnsNames,
                theseDetails.ipAddresses)
        }
        true
    } catch (e: Exception) {
        // The logger is built only on failure and is named after OpcUaModule, so these errors show
        // under the module's logger.
        val logger: LoggerEx = LoggerEx.newBuilder().build(OpcUaModule::class.java.name)
        logger.errorf("Error regenerating OPC UA %s certificate:", routeType, e)
        false
    }
}

/**
 * Prompts the browser to download the current certificate
 */
private fun getCertificateAsDownload(routeType: String, response: HttpServletResponse): Any? {
    response.setHeader("Content-Type", "application/x-x509-ca-cert")
    // The filename embeds routeType as given; a routeType of abc downloads as ignition-abc.der.
    response.setHeader("Content-disposition", "attachment; filename=\"ignition-" + routeType + ".der\"")

    try {
        // a missing certificate ends up in the 404 below
        val certificate = getCertificate(routeType, response)!!
        // X509Certificate.encoded returns the DER form, which is copied unchanged to the response
        // stream.
        ByteArrayInputStream(certificate.encoded).use { inStream ->
            IOUtils.copy(inStream, response.outputStream)
        }
    } catch (e: Exception) {
        // Headers were set before the try, so the 404 follows them; the null from getCertificate
        // fails at the !! and lands here.
        response.sendError(HttpServletResponse.SC_NOT_FOUND)
    }
    return null
}

/**
 * Gets the information about the given certificate as JSON
 */
private fun getCertificateAsJson(routeType: String, response: HttpServletResponse): JsonObject {
    response.setHeader("Content-Type", "application/json")
    response.setHeader("Content-disposition", "inline")

    val certificate = getCertificate(routeType, response)

    // The "signature" field holds this SHA-1 hex digest of the encoded certificate, not the
    // certificate's own signature.
    val digestBuilder = DigestBuilder.sha1()
    val sig = digestBuilder.update(certificate?.encoded).buildHexString()

    val retVal = JsonObject()

    // A failure while reading names is only logged at debug; the object keeps whatever was added
    // and still gets signature and expiration.
    try {
        certificate?.let {
            val issuerJson = JsonObject()
            // A null principal leaves an empty object, and any missing name part becomes an empty
            // string rather than being left out.
            it.issuerX500Principal?.let { iss ->
                issuerJson.add("cn", JsonPrimitive(iss.commonName ?: ""))
                issuerJson.add("o", JsonPrimitive(iss.organizationName ?: ""))
                issuerJson.add("ou", JsonPrimitive(iss.organizationalUnitName ?: ""))
                issuerJson.add("l", JsonPrimitive(iss.localityName ?: ""))
                issuerJson.add("st", JsonPrimitive(iss.stateName ?: ""))
                issuerJson.add("c", JsonPrimitive(iss.countryName ?: ""))
            }
            retVal.add("issuer", issuerJson)

            val subjectJson = JsonObject()
            it.subjectX500Principal?.let { sub ->
                subjectJson.add("cn", JsonPrimitive(sub.commonName ?: ""))
                subjectJson.add("o", JsonPrimitive(sub.organizationName ?: ""))
                subjectJson.add("ou", JsonPrimitive(sub.organizationalUnitName ?: ""))
                subjectJson.add("l", JsonPrimitive(sub.localityName ?: ""))
                subjectJson.add("st", JsonPrimitive(sub.stateName ?: ""))
                subjectJson.add("c", JsonPrimitive(sub.countryName ?: ""))
            }
            retVal.add("subject", subjectJson)
        }
    } catch (e: Exception) {
        val logger: LoggerEx = LoggerEx.newBuilder().build(OpcUaModule::class.java.name)
        logger.debug("Error retrieving OPC UA certificate: ", e)
    }

    retVal.addProperty("signature", sig)
    // With no certificate the expiration is added as a JSON null.
    retVal.addProperty("expiration", certificate?.notAfter?.toString())

    return retVal
}

/**
 * Gets the given certificate for downloading or for gathering information from it
 */
private fun getCertificate(routeType: String, response: HttpServletResponse): X509Certificate? {
    // Any routeType other than the two RouteType values gives null, so the download answers 404
    // and the summary has no issuer or subject.
    return when(routeType) {
        RouteType.CLIENT.value -> OpcUaModule.getClientCertificate()
        RouteType.SERVER.value -> OpcUaModule.getServerCertificate()
        else -> null
    }
}
