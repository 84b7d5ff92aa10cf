/*
 * Exposes HTTP routes for managing the OPC UA client and server PKI: listing, uploading,
 * downloading, deleting and trusting certificates held in a trust list or in a
 * rejected-certificate quarantine. mountPkiRoutes registers each route with its permission,
 * content types and OpenAPI description. Each handler passes the store to act on into a private
 * helper, so client and server routes share the same logic. Client routes use the stores held by
 * OpcUaModule, while server routes look theirs up from the server's certificate manager on every
 * request. A certificate is addressed by the lowercase hex form of its thumbprint, built by
 * thumbprint() and compared by exact string match. Uploads and trusted-certificate deletions are
 * written to the audit log through auditCertificateAction.
 */
package com.garvozo.ignition.gateway.opcua.routes.api.v1

import com.google.common.reflect.TypeToken
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.jsonschema.JsonType.ARRAY
import com.garvozo.ignition.common.jsonschema.JsonType.BOOLEAN
import com.garvozo.ignition.common.jsonschema.JsonType.STRING
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.audit.AuditContext
import com.garvozo.ignition.gateway.dataroutes.HttpMethod.DELETE
import com.garvozo.ignition.gateway.dataroutes.HttpMethod.GET
import com.garvozo.ignition.gateway.dataroutes.HttpMethod.POST
import com.garvozo.ignition.gateway.dataroutes.PermissionType.READ
import com.garvozo.ignition.gateway.dataroutes.PermissionType.WRITE
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil.builder
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil.fromType
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.routes.getCertPrincipalJson
import com.garvozo.ignition.gateway.opcua.routes.getCertificateSchemaBuilder
import com.garvozo.ignition.gateway.opcua.util.x500.commonName

import jakarta.servlet.http.HttpServletResponse

import java.io.InputStream
import java.security.cert.X509Certificate
import java.util.Base64

import org.apache.commons.codec.binary.Hex
import org.apache.commons.io.IOUtils
import org.eclipse.milo.opcua.stack.core.security.CertificateQuarantine
import org.eclipse.milo.opcua.stack.core.security.TrustListManager
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil

/**
 * Shared, pretty-printing Gson instance. It parses the trust-endpoint request body and renders
 * that route's result; the other routes set no renderer here.
 */
private val gson = GsonBuilder().setPrettyPrinting().create()

/**
 * OpenAPI tag that groups the client-side certificate routes in the generated API description.
 */
const val CLIENT_CERTIFICATE_TAG = "client-pki-certificate-management"

/**
 * OpenAPI tag that groups the server-side certificate routes; the paths of those routes sit under
 * /server/ instead of /client/.
 */
const val SERVER_CERTIFICATE_TAG = "server-pki-certificate-management"

/**
 * Registers every PKI route on the given group, and must run before any of them can be served.
 * Paths that differ only by HTTP method (GET, POST, DELETE on trusted/:signature) are separate
 * routes with separate permissions. The client routes read OpcUaModule properties when a request
 * arrives. The server routes look their stores up inside each handler, so any change to the
 * server's certificate manager shows on the next request.
 */
fun mountPkiRoutes(routeGroup: RouteGroup) {
    // Trusts a certificate sent as Base64 text in a JSON body. It always adds to the client trust
    // list, and it is the only route here with an explicit Gson renderer for its result.
    routeGroup.newRoute("/api/v1/client/pki/certificate/trust")
        .method(POST)
        .type("application/json")
        .renderer { result -> gson.toJson(result) }
        .handler { req, res -> req.trustEndpointCertificate(res) }
        .requirePermission(WRITE)
        .acceptedTypes("application/json")
        .openApi { api ->
            api.tag(CLIENT_CERTIFICATE_TAG)
                .summary("Trust Endpoint Certificate")
                .description("Trust the certificate for the given endpoint.")
                .requestBody(
                    "A JSON object containing the certificate.",
                    true,
                    "application/json",
                    fromType(CertificateTrustRequestBody::class.java),
                )
                .response(
                    200,
                    "Success.",
                    "application/json",
                    builder()
                        .property("success", BOOLEAN)
                        .build(),
                )
                .response(
                    400,
                    "Missing required request body.",
                )
        }
        .mount()

    // Lists the client quarantine as a JSON array, with one object per certificate in the shape
    // built by toJsonObject.
    routeGroup.newRoute("/api/v1/client/pki/certificates/rejected")
        .method(GET)
        .type("application/json")
        .handler { _, _ -> getRejectedCertificates(OpcUaModule.clientCertificateQuarantine) }
        .requirePermission(READ)
        .openApi { api ->
            api.tag(CLIENT_CERTIFICATE_TAG)
                .summary("Get Rejected Client Certificates")
                .description("A list of all rejected client certificates.")
                .response(
                    200,
                    "Successfully retrieved rejected certificate.",
                    "application/json",
                    builder().type(ARRAY).items { getCertificateSchemaBuilder(it) }.build(),
                )
                .response(
                    500,
                    "Error retrieving certificates.",
                )
        }
        .mount()

    // Lists the client trust list as a JSON array in the same per-certificate shape as the
    // rejected list.
    routeGroup.newRoute("/api/v1/client/pki/certificates/trusted")
        .method(GET)
        .type("application/json")
        .handler { _, _ -> getTrustedCertificates(OpcUaModule.clientTrustListManager) }
        .requirePermission(READ)
        .openApi { api ->
            api.tag(CLIENT_CERTIFICATE_TAG)
                .summary("Get Trusted Client Certificates")
                .description("A list of all trusted client certificates.")
                .response(
                    200,
                    "Successfully retrieved trusted certificate.",
                    "application/json",
                    builder().type(ARRAY).items { getCertificateSchemaBuilder(it) }.build(),
                )
                .response(
                    500,
                    "Error retrieving certificates.",
                )
        }
        .mount()

    // Accepts the raw certificate bytes as the request body. The servlet input stream is handed
    // straight to the decoder, so the body is consumed once and never buffered.
    routeGroup.newRoute("/api/v1/client/pki/certificates/trusted")
        .method(POST)
        .type("application/json")
        .handler { req, res ->
            uploadTrustedCertificate(
                req.gatewayContext,
                res,
                OpcUaModule.clientTrustListManager,
                req.request.inputStream,
                "client",
            )
        }
        .requirePermission(WRITE)
        .acceptedTypes("application/octet-stream")
        .openApi { api ->
            api.tag(CLIENT_CERTIFICATE_TAG)
                .summary("Upload Trusted Client Certificates")
                .description("Upload a trusted client certificate.")
                .requestBody(
                    "A byte stream containing a trusted client certificate.",
                    true,
                    "application/octet-stream",
                    null,
                )
                .response(
                    200,
                    "Certificate upload request succeeded.",
                    "application/json",
                    builder()
                        .type(BOOLEAN)
                        .description("Whether the certificate was successfully added to the trust manager.")
                        .build(),
                )
                .response(
                    500,
                    "Error uploading certificate.",
                )
        }
        .mount()

    // Streams a quarantined client certificate as a .der attachment. The path parameter is
    // asserted non-null with !!, so a missing parameter throws. An unknown thumbprint yields 404.
    routeGroup.newRoute("/api/v1/client/pki/certificates/rejected/:signature")
        .method(GET)
        .type("application/json")
        .handler { req, rsp ->
            downloadRejectedCertificate(
                OpcUaModule.clientCertificateQuarantine,
                req.getParameter("signature")!!,
                rsp,
            )
        }
        .requirePermission(READ)
        .openApi { api ->
            api.tag(CLIENT_CERTIFICATE_TAG)
                .summary("Download Rejected Client Certificate")
                .description("Download a rejected client certificate with the given signature.")
                .pathParameter(
                    "signature",
                    "The signature of the rejected client certificate to download.",
                    STRING,
                    JsonPrimitive("abc123xyz456"),
                )
                .response(
                    200,
                    "Successfully downloaded rejected certificate.",
                    "application/octet-stream",
                    builder()
                        .type(STRING)
                        .format("binary")
                        .build(),
                )
                .response(
                    404,
                    "Certificate not found.",
                )
                .response(
                    500,
                    "Error downloading certificate.",
                )
        }
        .mount()

    // Removes a client certificate from the quarantine by thumbprint. This route returns true on
    // success, or false with status 404 if nothing matches, and writes no audit record.
    routeGroup.newRoute("/api/v1/client/pki/certificates/rejected/:signature")
        .method(DELETE)
        .type("application/json")
        .handler { req, res ->
            OpcUaModule.clientCertificateQuarantine
                .deleteRejectedCertificate(res, req.getParameter("signature")!!)
        }
        .requirePermission(WRITE)
        .openApi { api ->
            api.tag(CLIENT_CERTIFICATE_TAG)
                .summary("Delete Rejected Client Certificate")
                .description("Delete a rejected client certificate with the given signature.")
                .pathParameter(
                    "signature",
                    "The signature of the rejected client certificate to delete.",
                    STRING,
                    JsonPrimitive("abc123xyz456"),
                )
                .response(
                    200,
                    "Request sent successfully.",
                    "application/json",
                    builder()
                        .description("Whether the certificate was successfully deleted.")
                        .type(BOOLEAN)
                        .build(),
                )
                .response(
                    404,
                    "Certificate not found.",
                )
                .response(
                    500,
                    "Error deleting certificate.",
                )
        }
        .mount()

    // Streams a trusted client certificate. The match uses the same hex thumbprint that the list
    // route returns as "signature".
    routeGroup.newRoute("/api/v1/client/pki/certificates/trusted/:signature")
        .method(GET)
        .type("application/json")
        .handler { req, rsp ->
            downloadTrustedCertificate(
                OpcUaModule.clientTrustListManager,
                req.getParameter("signature")!!,
                rsp,
            )
        }
        .openApi { api ->
            api.tag(CLIENT_CERTIFICATE_TAG)
                .summary("Download Trusted Client Certificate")
                .description("Download a trusted client certificate with the given signature.")
                .pathParameter(
                    "signature",
                    "The signature of the trusted client certificate to download.",
                    STRING,
                    JsonPrimitive("abc123xyz456"),
                )
                .response(
                    200,
                    "Successfully downloaded trusted certificate.",
                    "application/octet-stream",
                    builder()
                        .type(STRING)
                        .format("binary")
                        .build(),
                )
                .response(
                    404,
                    "Certificate not found.",
                )
                .response(
                    500,
                    "Error downloading certificate.",
                )
        }
        .requirePermission(READ)
        .mount()

    // Deletes a trusted client certificate. The helper writes an audit entry with target "client"
    // before it looks for the certificate.
    routeGroup.newRoute("/api/v1/client/pki/certificates/trusted/:signature")
        .method(DELETE)
        .type("application/json")
        .handler { req, res ->
            deleteTrustedCertificate(
                req.gatewayContext,
                res,
                OpcUaModule.clientTrustListManager,
                req.getParameter("signature")!!,
                "client",
            )
        }
        .requirePermission(WRITE)
        .openApi { api ->
            api.tag(CLIENT_CERTIFICATE_TAG)
                .summary("Delete Trusted Client Certificate")
                .description("Delete a trusted client certificate with the given signature.")
                .pathParameter(
                    "signature",
                    "The signature of the trusted client certificate to delete.",
                    STRING,
                    JsonPrimitive("abc123xyz456"),
                )
                .response(
                    200,
                    "Request sent successfully.",
                    "application/json",
                    builder()
                        .description("Whether the certificate was successfully deleted.")
                        .type(BOOLEAN)
                        .build(),
                )
                .response(
                    404,
                    "Certificate not found.",
                )
                .response(
                    500,
                    "Error deleting certificate.",
                )
        }
        .mount()

    // Moves a client certificate from the quarantine to the trust list. This route shares its path
    // with the trusted download and delete routes and is told apart only by the POST method.
    routeGroup.newRoute("/api/v1/client/pki/certificates/trusted/:signature")
        .method(POST)
        .type("application/json")
        .handler { req, res ->
            trustRejectedCertificate(
                res,
                OpcUaModule.clientCertificateQuarantine,
                OpcUaModule.clientTrustListManager,
                req.getParameter("signature")!!,
            )
        }
        .requirePermission(WRITE)
        .openApi { api ->
            api.tag(CLIENT_CERTIFICATE_TAG)
                .summary("Trust Rejected Client Certificate")
                .description("Trust a previously rejected client certificate with the given signature.")
                .pathParameter(
                    "signature",
                    "The signature of the rejected client certificate to trust.",
                    STRING,
                    JsonPrimitive("abc123xyz456"),
                )
                .response(
                    200,
                    "Request sent successfully.",
                    "application/json",
                    builder()
                        .description("Whether the certificate was successfully trusted.")
                        .type(BOOLEAN)
                        .build(),
                )
                .response(
                    404,
                    "Certificate not found.",
                )
                .response(
                    500,
                    "Error trusting certificate.",
                )
        }
        .mount()

    // Server-side counterpart of the rejected list. The quarantine comes from the server's
    // certificate manager and is not cached.
    routeGroup.newRoute("/api/v1/server/pki/certificates/rejected")
        .method(GET)
        .type("application/json")
        .handler { _, _ ->
            val serverCertificateQuarantine =
                OpcUaModule.server.certificateManager.getCertificateQuarantine()

            getRejectedCertificates(serverCertificateQuarantine)
        }
        .requirePermission(READ)
        .openApi { api ->
            api.tag(SERVER_CERTIFICATE_TAG)
                .summary("Get Rejected Server Certificates")
                .description("A list of all rejected server certificates.")
                .response(
                    200,
                    "Successfully retrieved rejected certificate.",
                    "application/json",
                    builder().type(ARRAY).items { getCertificateSchemaBuilder(it) }.build(),
                )
                .response(
                    500,
                    "Error retrieving certificates.",
                )
        }
        .mount()

    // The server's trust list comes from its default application certificate group. get() throws
    // if that optional is empty.
    routeGroup.newRoute("/api/v1/server/pki/certificates/trusted")
        .method(GET)
        .type("application/json")
        .handler { _, _ ->
            val serverTrustListManager =
                OpcUaModule.server.certificateManager
                    .getDefaultApplicationGroup().get()
                    .trustListManager

            getTrustedCertificates(serverTrustListManager)
        }
        .requirePermission(READ)
        .openApi { api ->
            api.tag(SERVER_CERTIFICATE_TAG)
                .summary("Get Trusted Server Certificates")
                .description("A list of all trusted server certificates.")
                .response(
                    200,
                    "Successfully retrieved trusted certificate.",
                    "application/json",
                    builder().type(ARRAY).items { getCertificateSchemaBuilder(it) }.build(),
                )
                .response(
                    500,
                    "Error retrieving certificates.",
                )
        }
        .mount()

    // Uploads a trusted certificate to the server's default group. The audit target "server" is
    // the only other difference from the client upload route.
    routeGroup.newRoute("/api/v1/server/pki/certificates/trusted")
        .method(POST)
        .type("application/json")
        .handler { req, res ->
            val serverTrustListManager =
                OpcUaModule.server.certificateManager
                    .getDefaultApplicationGroup().get()
                    .trustListManager

            // Any decode or add failure is caught inside the helper, which sets status 500 and
            // returns false instead of throwing.
            uploadTrustedCertificate(
                req.gatewayContext,
                res,
                serverTrustListManager,
                req.request.inputStream,
                "server",
            )
        }
        .requirePermission(WRITE)
        .acceptedTypes("application/octet-stream")
        .openApi { api ->
            api.tag(SERVER_CERTIFICATE_TAG)
                .summary("Upload Trusted Server Certificates")
                .description("Upload a trusted server certificate.")
                .requestBody(
                    "A byte stream containing a trusted client certificate.",
                    true,
                    "application/octet-stream",
                    null,
                )
                .response(
                    200,
                    "Certificate upload request succeeded.",
                    "application/json",
                    builder()
                        .type(BOOLEAN)
                        .description("Whether the certificate was successfully added to the trust manager.")
                        .build(),
                )
                .response(
                    500,
                    "Error uploading certificate.",
                )
        }
        .mount()

    // Server rejected-certificate download. Unlike the client version, this route sets no response
    // type. The certificate bytes are written straight to the servlet output stream.
    routeGroup.newRoute("/api/v1/server/pki/certificates/rejected/:signature")
        .method(GET)
        .handler { req, rsp ->
            val serverCertificateQuarantine =
                OpcUaModule.server.certificateManager.getCertificateQuarantine()
            // The helper either writes the certificate bytes or sends 404; in both cases the
            // response is produced here.
            downloadRejectedCertificate(serverCertificateQuarantine, req.getParameter("signature")!!, rsp)
            // The handler explicitly yields null because the body was already written directly to
            // the response.
            null
        }
        .requirePermission(READ)
        .openApi { api ->
            api.tag(SERVER_CERTIFICATE_TAG)
                .summary("Download Rejected Server Certificate")
                .description("Download a rejected server certificate with the given signature.")
                .pathParameter(
                    "signature",
                    "The signature of the rejected server certificate to download.",
                    STRING,
                    JsonPrimitive("abc123xyz456"),
                )
                .response(
                    200,
                    "Successfully downloaded rejected certificate.",
                    "application/octet-stream",
                    builder()
                        .type(STRING)
                        .format("binary")
                        .build(),
                )
                .response(
                    404,
                    "Certificate not found.",
                )
                .response(
                    500,
                    "Error downloading certificate.",
                )
        }
        .mount()

    // Deletes a quarantined server certificate and returns true, or returns false with status 404
    // when the thumbprint matches nothing.
    routeGroup.newRoute("/api/v1/server/pki/certificates/rejected/:signature")
        .method(DELETE)
        .type("application/json")
        .handler { req, res ->
            val serverCertificateQuarantine =
                OpcUaModule.server.certificateManager.getCertificateQuarantine()
            // Uses the CertificateQuarantine extension defined near the end of this file, so the
            // result is a JsonPrimitive boolean.
            serverCertificateQuarantine.deleteRejectedCertificate(res, req.getParameter("signature")!!)
        }
        .requirePermission(WRITE)
        .openApi { api ->
            api.tag(SERVER_CERTIFICATE_TAG)
                .summary("Delete Rejected Server Certificate")
                .description("Delete a rejected server certificate with the given signature.")
                .pathParameter(
                    "signature",
                    "The signature of the rejected server certificate to delete.",
                    STRING,
                    JsonPrimitive("abc123xyz456"),
                )
                .response(
                    200,
                    "Request sent successfully.",
                    "application/json",
                    builder()
                        .description("Whether the certificate was successfully deleted.")
                        .type(BOOLEAN)
                        .build(),
                )
                .response(
                    404,
                    "Certificate not found.",
                )
                .response(
                    500,
                    "Error deleting certificate.",
                )
        }
        .mount()

    // Server trusted-certificate download, matched by hex thumbprint against the default group's
    // trust list.
    routeGroup.newRoute("/api/v1/server/pki/certificates/trusted/:signature")
        .method(GET)
        .type("application/json")
        .handler { req, rsp ->
            val serverTrustListManager =
                OpcUaModule.server.certificateManager
                    .getDefaultApplicationGroup().get()
                    .trustListManager
            // Writes the .der attachment, or sends 404 when no trusted certificate has this
            // thumbprint.
            downloadTrustedCertificate(serverTrustListManager, req.getParameter("signature")!!, rsp)
            // Null result: the response body has already been streamed, so the route has nothing
            // left to render.
            null
        }
        .requirePermission(READ)
        .openApi { api ->
            api.tag(SERVER_CERTIFICATE_TAG)
                .summary("Download Trusted Server Certificate")
                .description("Download a trusted server certificate with the given signature.")
                .pathParameter(
                    "signature",
                    "The signature of the trusted server certificate to download.",
                    STRING,
                    JsonPrimitive("abc123xyz456"),
                )
                .response(
                    200,
                    "Successfully downloaded trusted certificate.",
                    "application/octet-stream",
                    builder()
                        .type(STRING)
                        .format("binary")
                        .build(),
                )
                .response(
                    404,
                    "Certificate not found.",
                )
                .response(
                    500,
                    "Error downloading certificate.",
                )
        }
        .mount()

    // Deletes a trusted server certificate. An audit entry with target "server" is written even
    // when the thumbprint is not found.
    routeGroup.newRoute("/api/v1/server/pki/certificates/trusted/:signature")
        .method(DELETE)
        .type("application/json")
        .handler { req, res ->
            val serverTrustListManager =
                OpcUaModule.server.certificateManager
                    .getDefaultApplicationGroup().get()
                    .trustListManager

            // The helper audits first and then delegates to the TrustListManager extension, which
            // sets 404 when nothing matches.
            deleteTrustedCertificate(
                req.gatewayContext,
                res,
                serverTrustListManager,
                req.getParameter("signature")!!,
                "server",
            )
        }
        .requirePermission(WRITE)
        .openApi { api ->
            api.tag(SERVER_CERTIFICATE_TAG)
                .summary("Delete Trusted Server Certificate")
                .description("Delete a trusted server certificate with the given signature.")
                .pathParameter(
                    "signature",
                    "The signature of the trusted server certificate to delete.",
                    STRING,
                    JsonPrimitive("abc123xyz456"),
                )
                .response(
                    200,
                    "Request sent successfully.",
                    "application/json",
                    builder()
                        .description("Whether the certificate was successfully deleted.")
                        .type(BOOLEAN)
                        .build(),
                )
                .response(
                    404,
                    "Certificate not found.",
                )
                .response(
                    500,
                    "Error deleting certificate.",
                )
        }
        .mount()

    // Moves a server certificate from the quarantine to the default group's trust list.
    routeGroup.newRoute("/api/v1/server/pki/certificates/trusted/:signature")
        .method(POST)
        .type("application/json")
        .handler { req, res ->
            val serverCertificateQuarantine =
                OpcUaModule.server.certificateManager.getCertificateQuarantine()
            // This lookup is made after the quarantine lookup above, so a missing default group
            // throws only after the quarantine has been fetched.
            val serverTrustListManager =
                OpcUaModule.server.certificateManager
                    .getDefaultApplicationGroup().get()
                    .trustListManager
            // The quarantine and the trust list are passed separately, so the helper can remove
            // the certificate from one and add it to the other.
            trustRejectedCertificate(
                res,
                serverCertificateQuarantine,
                serverTrustListManager,
                req.getParameter("signature")!!,
            )
        }
        .requirePermission(WRITE)
        .openApi { api ->
            api.tag(SERVER_CERTIFICATE_TAG)
                .summary("Trust Rejected Server Certificate")
                .description("Trust a previously rejected server certificate with the given signature.")
                .pathParameter(
                    "signature",
                    "The signature of the rejected server certificate to trust.",
                    STRING,
                    JsonPrimitive("abc123xyz456"),
                )
                .response(
                    200,
                    "Request sent successfully.",
                    "application/json",
                    builder()
                        .description("Whether the certificate was successfully trusted.")
                        .type(BOOLEAN)
                        .build(),
                )
                .response(
                    404,
                    "Certificate not found.",
                )
                .response(
                    500,
                    "Error trusting certificate.",
                )
        }
        .mount()
}

/**
 * Parses the JSON body into CertificateTrustRequestBody, Base64-decodes the certificate field and
 * adds the result to the client trust list. It then audits the upload as "client" and returns
 * {"success": true}. A null result tells the framework that the response was already handled by
 * sendError.
 */
private fun RequestContext.trustEndpointCertificate(res: HttpServletResponse): JsonObject? {
    // readBody() returns the raw request text. Gson yields null for an empty body, and the
    // null-safe check below handles that case.
    val requestBody = gson.fromJson<CertificateTrustRequestBody>(
        readBody(),
        object : TypeToken<CertificateTrustRequestBody>() {}.type,
    )

    // This one test covers three cases: a null parsed body, a missing certificate field and an
    // empty string. All three lead to 400.
    if (requestBody?.certificate.isNullOrEmpty()) {
        res.sendError(
            HttpServletResponse.SC_BAD_REQUEST,
            "Missing required parameter: certificate",
        )
        // Returning after sendError ensures that nothing else is written to a response that has
        // already been completed.
        return null
    }

    // Standard Base64 decoding is used, so URL-safe or line-wrapped text is rejected with
    // IllegalArgumentException. That exception, like any decode failure, propagates out of this
    // method, because no try block surrounds these calls.
    val certProxy = CertificateUtil.decodeCertificate(Base64.getDecoder().decode(requestBody.certificate))

    // Add the cert to the trust manager
    OpcUaModule.clientTrustListManager.addTrustedCertificate(certProxy)

    // Audit the action:
    auditCertificateAction(
        gatewayContext,
        "uploaded",
        "client",
        certProxy.thumbprint(),
    )

    // The body is a JSON object rather than a bare boolean, matching the schema with a "success"
    // property declared on this route.
    return JsonObject().apply {
        addProperty("success", true)
    }
}

/**
 * Reads the current quarantine contents on every call; nothing is cached between requests.
 */
private fun getRejectedCertificates(certificateQuarantine: CertificateQuarantine): JsonArray =
    certificateQuarantine.getRejectedCertificates().toJsonArray()

/**
 * Reads a fresh snapshot of the trust list and converts it with the same mapping as the quarantine
 * list.
 */
private fun getTrustedCertificates(trustListManager: TrustListManager): JsonArray =
    trustListManager.getTrustedCertificates().toJsonArray()

/**
 * Keeps the list order. An empty list yields an empty JSON array rather than null.
 */
private fun List<X509Certificate>.toJsonArray(): JsonArray =
    JsonArray().apply {
        // this@toJsonArray is needed because, inside apply, plain this refers to the JsonArray
        // being built.
        this@toJsonArray.forEach {
            add(it.toJsonObject())
        }
    }

/**
 * Builds the per-certificate JSON used by the list routes. "signature" is the hex thumbprint
 * expected by the :signature routes, and "expiration" is notAfter as an ISO-8601 instant, for
 * example 2030-01-01T00:00:00Z. The object is returned even when a step fails.
 */
fun X509Certificate.toJsonObject(): JsonObject {
    return JsonObject().apply {
        // The properties are added in order. If one throws, the properties added before it stay in
        // the object and the rest are left out, so clients may receive a partial entry.
        try {
            // Uses the commonName extension on the subject principal. The issuer and subject
            // fields below carry the full principal breakdown.
            add("commonName", JsonPrimitive(subjectX500Principal.commonName()))
            add("issuer", getCertPrincipalJson(issuerX500Principal))
            add("subject", getCertPrincipalJson(subjectX500Principal))
            // Uses the same thumbprint() that the download, delete and trust helpers compare
            // against, which keeps listed values usable as path parameters.
            addProperty("signature", thumbprint())
            addProperty("expiration", notAfter.toInstant().toString())
        } catch (e: Exception) {
            // Failures are logged at debug level under the OpcUaModule logger name and are not
            // sent back to the caller.
            LoggerEx.newBuilder()
                .build(OpcUaModule::class.java.name)
                .debug("Error processing OPC UA certificate", e)
        }
    }
}

/**
 * Decodes one certificate from the request stream, adds it to the given trust list and audits it
 * as "uploaded" for the target type. The result is true, or false with status 500 if any step
 * throws.
 */
private fun uploadTrustedCertificate(
    context: GatewayContext,
    res: HttpServletResponse,
    trustListManager: TrustListManager,
    inputStream: InputStream,
    targetType: String,
): JsonPrimitive =
    try {
        // Decoding comes first, so nothing is added to the trust list when the bytes are not a
        // certificate.
        val certificate = CertificateUtil.decodeCertificate(inputStream)
        trustListManager.addTrustedCertificate(certificate)

        // The audit is written only after a successful add, so failed uploads leave no audit
        // trail.
        auditCertificateAction(
            context,
            "uploaded",
            targetType,
            certificate.thumbprint(),
        )

        // Returned as a bare JSON boolean rather than an object, in line with the BOOLEAN response
        // schema on the upload routes.
        JsonPrimitive(true)
    } catch (e: Exception) {
        // Any exception is caught here, including one thrown by the audit step after the
        // certificate was already added. In that case the response is false with status 500 even
        // though the trust list changed.
        res.status = 500
        JsonPrimitive(false)
    }

/**
 * Finds the first trusted certificate whose hex thumbprint equals the path value and streams it.
 * The null result lets the route skip rendering.
 */
private fun downloadTrustedCertificate(
    trustListManager: TrustListManager,
    signature: String,
    rsp: HttpServletResponse,
): Any? {
    // download returns Unit, which is non-null, so the elvis branch runs only when no certificate
    // matches. Matching is case-sensitive, so an uppercase hex path value gets 404.
    trustListManager.getTrustedCertificates()
        .firstOrNull { cert ->
            cert.thumbprint() == signature
        }
        ?.download(rsp) ?: rsp.sendError(HttpServletResponse.SC_NOT_FOUND)
    return null
}

/**
 * Same lookup-and-stream logic as the trusted download, but it searches the quarantine instead.
 */
private fun downloadRejectedCertificate(
    rejectedCertificateQuarantine: CertificateQuarantine,
    signature: String,
    rsp: HttpServletResponse,
): Any? {
    // firstOrNull scans the whole quarantine linearly; for an empty quarantine it yields null and
    // therefore 404.
    rejectedCertificateQuarantine.getRejectedCertificates()
        .firstOrNull { cert ->
            cert.thumbprint() == signature
        }
        ?.download(rsp) ?: rsp.sendError(HttpServletResponse.SC_NOT_FOUND)
    return null
}

/**
 * Records a certificate action in the gateway audit profile. The action text is prefixed, so
 * "deleted" becomes "trusted certificate deleted"; the target is "client" or "server" and the
 * value is the hex thumbprint. Nothing is recorded when no audit profile is configured.
 */
private fun auditCertificateAction(
    gatewayContext: GatewayContext,
    action: String,
    target: String,
    signature: String,
) {
    // The let block runs only when gatewayAuditProfile is non-null, so a missing profile silently
    // skips auditing.
    gatewayContext.auditManager.gatewayAuditProfile?.let { profile ->
        val auditRecord =
            gatewayContext.auditManager.auditContext.orElseGet(AuditContext.unknown(0))
        val auditRecordBuilder =
            auditRecord.toRecordBuilder().setAction("trusted certificate $action")
                .setActionTarget(target)
                .setActionValue(signature)

        // The record is built from the context's record builder, so the context's existing data is
        // carried into the entry.
        profile.audit(auditRecordBuilder.build())
    }
}

/**
 * Audits a trusted-certificate deletion and then removes the matching certificate from the given
 * trust list.
 */
private fun deleteTrustedCertificate(
    context: GatewayContext,
    res: HttpServletResponse,
    trustListManager: TrustListManager,
    signature: String,
    target: String,
): JsonPrimitive {
    // Auditing happens before the lookup, so a request for an unknown thumbprint is still logged
    // as deleted even though the response is 404.
    auditCertificateAction(context, "deleted", target, signature)

    // Resolves to the TrustListManager extension below, which returns the boolean from
    // removeTrustedCertificate or false with status 404.
    return trustListManager.deleteTrustedCertificate(res, signature)
}

/**
 * Moves a certificate from the quarantine into the trust list. It returns true when the thumbprint
 * matches, and otherwise sets 404 and returns false.
 */
private fun trustRejectedCertificate(
    res: HttpServletResponse,
    rejectedCertificateQuarantine: CertificateQuarantine,
    trustListManager: TrustListManager,
    signature: String,
): JsonPrimitive =
    rejectedCertificateQuarantine.getRejectedCertificates()
        .firstOrNull { cert ->
            cert.thumbprint() == signature
        }?.let { cert ->
            rejectedCertificateQuarantine.removeRejectedCertificate(cert)

            // Adds the same X509Certificate instance that was matched, so its thumbprint stays
            // unchanged after the move.
            trustListManager.addTrustedCertificate(cert)

            JsonPrimitive(true)
        } ?: run {
        // Status 404 is set directly rather than through sendError, so the JSON false body is
        // still rendered.
        res.status = 404
        JsonPrimitive(false)
    }

/**
 * Removes the first quarantined certificate whose hex thumbprint equals the signature. The result
 * is true when found, and false with status 404 when the signature is unknown.
 */
private fun CertificateQuarantine.deleteRejectedCertificate(
    res: HttpServletResponse,
    signature: String,
): JsonPrimitive =
    getRejectedCertificates()
        .firstOrNull { cert ->
            cert.thumbprint() == signature
        }?.let { cert ->
            removeRejectedCertificate(cert)
            // True is returned whenever a match was found; the value returned by
            // removeRejectedCertificate is not used.
            JsonPrimitive(true)
        } ?: run {
        // The run branch runs only when no match was found, because the let block always yields a
        // non-null JsonPrimitive.
        res.status = 404
        JsonPrimitive(false)
    }

/**
 * Removes a trusted certificate by its raw thumbprint. The match is made on the hex string, and
 * the certificate's thumbprint is then passed to removeTrustedCertificate.
 */
private fun TrustListManager.deleteTrustedCertificate(
    res: HttpServletResponse,
    signature: String,
): JsonPrimitive =
    getTrustedCertificates()
        .firstOrNull { cert ->
            cert.thumbprint() == signature
        }?.let { cert ->
            removeTrustedCertificate(CertificateUtil.thumbprint(cert))
                .let { JsonPrimitive(it) }
        } ?: run {
        // Status 404 is set only when no certificate matched the hex string.
        res.status = 404
        JsonPrimitive(false)
    }

/**
 * Encodes the thumbprint bytes as lowercase hex with two digits per byte, so bytes 0x0a and 0xff
 * give "0aff". bytesOrEmpty turns a null byte string into an empty string instead of throwing.
 */
private fun X509Certificate.thumbprint() = Hex.encodeHexString(CertificateUtil.thumbprint(this).bytesOrEmpty())

/**
 * Sends the certificate's encoded bytes as a file attachment named after the hex thumbprint. Any
 * failure is turned into a 404.
 */
private fun X509Certificate.download(rsp: HttpServletResponse) {
    try {
        // The header is set before any bytes are written, because headers can no longer change
        // once the body starts streaming.
        rsp.setHeader(
            "Content-Disposition",
            "attachment; filename=\"${thumbprint()}.der\"",
        )

        // getEncoded returns the DER form, which matches the .der filename. The use block closes
        // the byte stream, while the servlet output stream is left open for the container.
        encoded.inputStream().use { certBytes ->
            IOUtils.copy(certBytes, rsp.outputStream)
        }
    } catch (e: Exception) {
        // Every exception, including a failure while copying the bytes, is reported as 404.
        rsp.sendError(404)
    }
}
