/*
 * Mounts HTTP routes that let a configuration user list, upload, download, delete and promote
 * X.509 certificates in the OPC UA module's client and server trust lists. Each route picks one of
 * two DefaultTrustListManager instances and passes its trusted or rejected directory to a private
 * helper. A certificate is addressed by the hex SHA-1 digest of its encoding, which is recomputed
 * from every readable file in the directory on each request by listCertificates and
 * getSignatureDigest. Uploads and trusted deletions write audit records, while rejected deletions
 * and promotions do not. Every route is restricted to CONFIG_SECTION access.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.util.DigestBuilder
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.audit.AuditContext
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.util.x500.commonName
import com.garvozo.ignition.gateway.opcua.util.x500.countryName
import com.garvozo.ignition.gateway.opcua.util.x500.localityName
import com.garvozo.ignition.gateway.opcua.util.x500.organizationName
import com.garvozo.ignition.gateway.opcua.util.x500.organizationalUnitName
import com.garvozo.ignition.gateway.opcua.util.x500.stateName

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.cert.X509Certificate

import javax.servlet.http.HttpServletResponse

import org.apache.commons.io.IOUtils
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil

@Suppress("DuplicatedCode")
fun mountPkiRoutes(routeGroup: RouteGroup) {
    // The server block below mounts the same eight path and method pairs, pointed at
    // serverTrustListManager and passing "server" instead of "client" as the audit target.
    routeGroup.newRoute("/config/client/pki/certificates/rejected")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { _, _ -> getRejectedCertificates(OpcUaModule.clientTrustListManager) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/client/pki/certificates/trusted")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { _, _ -> getTrustedCertificates(OpcUaModule.clientTrustListManager) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    // POST on the collection path decodes the raw request body as a new trusted certificate,
    // whereas POST on trusted/:signature promotes an existing rejected one.
    routeGroup.newRoute("/config/client/pki/certificates/trusted")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler { ctx, _ -> uploadTrustedCertificate(ctx.gatewayContext, OpcUaModule.clientTrustListManager, ctx.request.inputStream, "client") }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    // The :signature segment must be the digest reported in the "signature" field of a listing, or
    // no file will match.
    routeGroup.newRoute("/config/client/pki/certificates/rejected/:signature")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { ctx, rsp -> downloadRejectedCertificate(OpcUaModule.clientTrustListManager, ctx.getParameter("signature"), rsp) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/client/pki/certificates/rejected/:signature")
        .method(HttpMethod.DELETE)
        .type("application/json")
        .handler { ctx, _ -> deleteRejectedCertificate(OpcUaModule.clientTrustListManager, ctx.getParameter("signature")) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/client/pki/certificates/trusted/:signature")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { ctx, rsp -> downloadTrustedCertificate(OpcUaModule.clientTrustListManager, ctx.getParameter("signature"), rsp) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/client/pki/certificates/trusted/:signature")
        .method(HttpMethod.DELETE)
        .type("application/json")
        .handler { ctx, _ -> deleteTrustedCertificate(ctx.gatewayContext, OpcUaModule.clientTrustListManager, ctx.getParameter("signature"), "client") }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    // Promotion moves the file out of the rejected directory and is not audited, unlike upload and
    // trusted delete.
    routeGroup.newRoute("/config/client/pki/certificates/trusted/:signature")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler { ctx, _ -> trustRejectedCertificate(OpcUaModule.clientTrustListManager, ctx.getParameter("signature")) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/server/pki/certificates/rejected")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { _, _ -> getRejectedCertificates(OpcUaModule.serverTrustListManager) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/server/pki/certificates/trusted")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { _, _ -> getTrustedCertificates(OpcUaModule.serverTrustListManager) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/server/pki/certificates/trusted")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler { ctx, _ -> uploadTrustedCertificate(ctx.gatewayContext, OpcUaModule.serverTrustListManager, ctx.request.inputStream, "server") }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    // This handler ends with an explicit null after streaming, and declares no content type; the
    // download helper already returns null, so the handler hands back the same value either way.
    routeGroup.newRoute("/config/server/pki/certificates/rejected/:signature")
        .method(HttpMethod.GET)
        .handler { ctx, rsp ->
            downloadRejectedCertificate(OpcUaModule.serverTrustListManager, ctx.getParameter("signature"), rsp)
            null
        }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/server/pki/certificates/rejected/:signature")
        .method(HttpMethod.DELETE)
        .type("application/json")
        .handler { ctx, _ -> deleteRejectedCertificate(OpcUaModule.serverTrustListManager, ctx.getParameter("signature")) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/server/pki/certificates/trusted/:signature")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { ctx, rsp ->
            downloadTrustedCertificate(OpcUaModule.serverTrustListManager, ctx.getParameter("signature"), rsp)
            null
        }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/server/pki/certificates/trusted/:signature")
        .method(HttpMethod.DELETE)
        .type("application/json")
        .handler { ctx, _ -> deleteTrustedCertificate(ctx.gatewayContext, OpcUaModule.serverTrustListManager, ctx.getParameter("signature"), "server") }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()

    routeGroup.newRoute("/config/server/pki/certificates/trusted/:signature")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler { ctx, _ -> trustRejectedCertificate(OpcUaModule.serverTrustListManager, ctx.getParameter("signature")) }
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .mount()
}

/**
 * Returns the same JSON shape as getTrustedCertificates, only over the manager's rejected
 * directory.
 */
private fun getRejectedCertificates(trustListManager: DefaultTrustListManager): JsonArray =
    getCertificates(trustListManager.rejectedDir)

private fun getTrustedCertificates(trustListManager: DefaultTrustListManager): JsonArray =
    getCertificates(trustListManager.trustedCertsDir)

/**
 * Builds one JSON object per file in the directory that decodes as a certificate; files that do
 * not decode are dropped by listCertificates, so the array can be shorter than the directory
 * listing.
 */
private fun getCertificates(certDir: File): JsonArray {
    // A missing directory returns an empty array here; without this check listFiles would give
    // null and listCertificates would fail.
    if (!certDir.exists()) {
        return JsonArray()
    }

    return JsonArray().apply {
        certDir.listCertificates().forEach { (file, certificate) ->
            // entries that fail part-way are still added with whatever was filled in
            add(JsonObject().apply {
                try {
                    // The digest is computed first but added last, so an exception while filling
                    // subject or issuer leaves an entry without "signature" that clients cannot
                    // address.
                    val signature = DigestBuilder.sha1().update(certificate.encoded).buildHexString()

                    add("subject", JsonObject().apply {
                        // A null principal leaves the object empty, and each absent attribute is
                        // written as "" so all six keys exist whenever a principal is present.
                        certificate.subjectX500Principal?.let { principal ->
                            addProperty("cn", principal.commonName() ?: "")
                            addProperty("o", principal.organizationName() ?: "")
                            addProperty("ou", principal.organizationalUnitName() ?: "")
                            addProperty("l", principal.localityName() ?: "")
                            addProperty("st", principal.stateName() ?: "")
                            addProperty("c", principal.countryName() ?: "")
                        }
                    })

                    add("issuer", JsonObject().apply {
                        certificate.issuerX500Principal?.let { principal ->
                            addProperty("cn", principal.commonName() ?: "")
                            addProperty("o", principal.organizationName() ?: "")
                            addProperty("ou", principal.organizationalUnitName() ?: "")
                            addProperty("l", principal.localityName() ?: "")
                            addProperty("st", principal.stateName() ?: "")
                            addProperty("c", principal.countryName() ?: "")
                        }
                    })

                    addProperty("signature", signature)
                    // The expiration is Date.toString text in the JVM's default time zone, not an
                    // ISO timestamp, so clients must parse that format.
                    addProperty("expiration", certificate.notAfter.toString())
                } catch (e: Exception) {
                    val fileName = file.name ?: ""
                    // The error is only logged at debug level; the partly filled object is still
                    // added to the array.
                    LoggerEx.newBuilder().build(OpcUaModule::class.java.name).debug("Error processing OPC UA certificate '$fileName': ", e)
                }
            })
        }
    }
}

/**
 * Any exception from decoding, adding or auditing returns false rather than an error status. The
 * audit call comes after addTrustedCertificate, so an upload that fails to decode or add writes no
 * audit record.
 */
private fun uploadTrustedCertificate(context: GatewayContext, trustListManager: DefaultTrustListManager, inputStream: InputStream, targetType: String): JsonPrimitive =
    try {
        val certificate = CertificateUtil.decodeCertificate(inputStream)
        trustListManager.addTrustedCertificate(certificate)
        auditCertificateAction(context, "uploaded", targetType, getSignatureDigest(certificate))
        JsonPrimitive(true)
    } catch (e: Exception) {
        JsonPrimitive(false)
    }

/**
 * Streams the matching trusted file as an attachment named after the file on disk; a missing match
 * is turned into an IOException so that it shares the 404 path with read failures.
 */
private fun downloadTrustedCertificate(trustListManager: DefaultTrustListManager, signature: String, rsp: HttpServletResponse): Any? {
    try {
        val file = getCertificate(trustListManager.trustedCertsDir, signature) ?: throw IOException("cert not found: $signature")
        with(rsp) {
            setHeader("Content-Disposition", "attachment; filename=\"${file.name}\"")
            FileInputStream(file).use { inputStream ->
                IOUtils.copy(inputStream, outputStream)
            }
        }
    } catch (e: Exception) {
        rsp.sendError(HttpServletResponse.SC_NOT_FOUND)
    }
    return null
}

/**
 * Same flow as downloadTrustedCertificate but over the rejected directory.
 */
private fun downloadRejectedCertificate(trustListManager: DefaultTrustListManager, signature: String, rsp: HttpServletResponse): Any? {
    try {
        val file = getCertificate(trustListManager.rejectedDir, signature) ?: throw IOException("cert not found: $signature")
        with(rsp) {
            setHeader("Content-Disposition", "attachment; filename=\"${file.name}\"")
            FileInputStream(file).use { inputStream ->
                IOUtils.copy(inputStream, outputStream)
            }
        }
    } catch (e: Exception) {
        rsp.sendError(HttpServletResponse.SC_NOT_FOUND)
    }
    return null
}

/**
 * Re-reads and hashes every certificate in the directory on each lookup, so cost grows with
 * directory size. If two files hold the same certificate, only the first in listFiles order is
 * returned.
 */
private fun getCertificate(dir: File, signature: String): File? =
    dir.listCertificates().firstNotNullOfOrNull { (file, certificate) ->
        file.takeIf { signature == getSignatureDigest(certificate) }
    }

/**
 * Writes nothing when the gateway has no audit profile. For example, deleting a client certificate
 * records action "trusted certificate deleted", target "client" and the digest as value.
 */
private fun auditCertificateAction(context: GatewayContext, action: String, certificateType: String, signature: String) {
    context.auditManager.gatewayAuditProfile?.let { profile ->
        val auditContext = context.auditManager.auditContext.orElseGet(AuditContext.UNKNOWN)
        val auditRecord = auditContext.toRecordBuilder()
            .setAction("trusted certificate $action")
            .setActionTarget(certificateType)
            .setActionValue(signature)
            .build()
        profile.audit(auditRecord)
    }
}

private fun deleteRejectedCertificate(trustListManager: DefaultTrustListManager, signature: String): JsonPrimitive =
    deleteCertificate(trustListManager.rejectedDir, signature)

private fun deleteTrustedCertificate(context: GatewayContext, trustListManager: DefaultTrustListManager, signature: String, target: String): JsonPrimitive {
    // The audit record is written before the lookup, so a delete with an unknown digest is still
    // audited even though the response is false.
    auditCertificateAction(context, "deleted", target, signature)
    return deleteCertificate(trustListManager.trustedCertsDir, signature)
}

/**
 * Repeats the lookup of getCertificate inline. The result is false when no file matches or when
 * File.delete returns false, and only the first matching file is removed.
 */
private fun deleteCertificate(certDir: File, signature: String): JsonPrimitive {
    val deleted = certDir.listCertificates()
        .firstNotNullOfOrNull { (file, certificate) ->
            file.takeIf { signature == getSignatureDigest(certificate) }
        }
        ?.delete()
        ?: false

    return JsonPrimitive(deleted)
}

/**
 * Unlike getCertificate, this keeps the decoded certificate alongside its file, so it can be
 * re-added to the trusted list after the file is gone.
 */
private fun trustRejectedCertificate(trustListManager: DefaultTrustListManager, signature: String): JsonPrimitive {
    val pair = trustListManager.rejectedDir.listCertificates()
        .firstOrNull { (_, certificate) ->
            signature == getSignatureDigest(certificate)
        }

    return if (pair != null) {
        // The rejected file is deleted before the certificate is added to the trusted list, and
        // the delete result is ignored, so true is returned even if the file remains.
        pair.first.delete()
        trustListManager.addTrustedCertificate(pair.second)
        JsonPrimitive(true)
    } else {
        JsonPrimitive(false)
    }
}

/**
 * Every directory entry is tried; subdirectories and files that cannot be opened or decoded are
 * skipped. The order follows File.listFiles, which makes no ordering guarantee.
 */
private fun File.listCertificates(): List<Pair<File, X509Certificate>> =
    listFiles().mapNotNull { file ->
        try {
            file.inputStream().use { inputStream ->
                file to CertificateUtil.decodeCertificate(inputStream)
            }
        } catch (e: Exception) {
            null
        }
    }

/**
 * Hashes the certificate's DER encoding, so the same certificate stored under two file names
 * yields the same digest. SHA-1 gives 20 bytes, which become 40 hex characters.
 */
private fun getSignatureDigest(certificate: X509Certificate): String =
    DigestBuilder.sha1()
        .update(certificate.encoded)
        .buildHexString()
