/*
 * Serves JSON HTTP routes that manage the OPC UA client and server certificate trust lists on
 * disk: listing, uploading, downloading, deleting, and moving rejected certificates into the
 * trusted set. Each request reads the live directory of the chosen DefaultTrustListManager, so the
 * files there are the only shared state. A certificate is identified by the SHA-1 hex digest of
 * its encoded bytes, and each lookup rescans the directory, decoding every file and hashing it
 * until the digest matches. The same set of paths is mounted once under client and once under
 * server, each restricted to CONFIG_SECTION.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.util.DigestBuilder
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl.CONFIG_SECTION
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.util.x500.commonName
import com.garvozo.ignition.gateway.opcua.util.x500.countryName
import com.garvozo.ignition.gateway.opcua.util.x500.localityName
import com.garvozo.ignition.gateway.opcua.util.x500.organizationName
import com.garvozo.ignition.gateway.opcua.util.x500.organizationalUnitName
import com.garvozo.ignition.gateway.opcua.util.x500.stateName
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.cert.X509Certificate
import javax.servlet.http.HttpServletResponse
import org.apache.commons.io.IOUtils
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil

/**
 * Registers each route by chaining path, HTTP method, response type, handler and access
 * restriction, then mount(). Paths that repeat differ only by HTTP method.
 */
fun RouteGroup.mountPkiRoutes() {

    // The handler ignores both lambda arguments and always reads the client trust list manager's
    // rejected directory.
    newRoute("/config/client/pki/certificates/rejected")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { _, _ ->
            getRejectedCertificates(OpcUaModule.clientTrustListManager)
        }
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/client/pki/certificates/trusted")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure2)
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/client/pki/certificates/trusted")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure3)
        .restrict(CONFIG_SECTION)
        .mount()

    // The :signature segment is matched against the SHA-1 hex digest that getCertificates reports
    // for each certificate.
    newRoute("/config/client/pki/certificates/rejected/:signature")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure4)
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/client/pki/certificates/rejected/:signature")
        .method(HttpMethod.DELETE)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure5)
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/client/pki/certificates/trusted/:signature")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure6)
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/client/pki/certificates/trusted/:signature")
        .method(HttpMethod.DELETE)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure7)
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/client/pki/certificates/trusted/:signature")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure8)
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/server/pki/certificates/rejected")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure9)
        .restrict(CONFIG_SECTION)
        .mount()

    // This route and the next one mirror the client routes but use the server trust list manager.
    newRoute("/config/server/pki/certificates/trusted")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler { _, _ -> getTrustedCertificates(OpcUaModule.serverTrustListManager) }
        .restrict(CONFIG_SECTION)
        .mount()

    // The raw request body is decoded as one certificate, and the reply is a JSON true or false
    // from uploadTrustedCertificate.
    newRoute("/config/server/pki/certificates/trusted")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler { ctx, _ -> uploadTrustedCertificate(OpcUaModule.serverTrustListManager, ctx.request.inputStream) }
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/server/pki/certificates/rejected/:signature")
        .method(HttpMethod.GET)
        .handler(PkiRoutesMountPkiRoutesClosure12)
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/server/pki/certificates/rejected/:signature")
        .method(HttpMethod.DELETE)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure13)
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/server/pki/certificates/trusted/:signature")
        .method(HttpMethod.GET)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure14)
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/server/pki/certificates/trusted/:signature")
        .method(HttpMethod.DELETE)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure15)
        .restrict(CONFIG_SECTION)
        .mount()

    newRoute("/config/server/pki/certificates/trusted/:signature")
        .method(HttpMethod.POST)
        .type("application/json")
        .handler(PkiRoutesMountPkiRoutesClosure16)
        .restrict(CONFIG_SECTION)
        .mount()

}

/**
 * Selects the rejected directory and defers all listing work to getCertificates.
 */
internal fun getRejectedCertificates(trustListManager: DefaultTrustListManager): JsonArray =
    getCertificates(trustListManager.rejectedDir)

internal fun getTrustedCertificates(trustListManager: DefaultTrustListManager): JsonArray =
    getCertificates(trustListManager.trustedCertsDir)


/**
 * A missing directory yields an empty array rather than an error. Otherwise each decodable file
 * becomes one object with subject, issuer, signature and expiration, and undecodable files are
 * dropped by listCertificates.
 */
private fun getCertificates(certDir: File): JsonArray =
    if (certDir.exists()) {
        certDir.listCertificates().asSequence()
            .map { (_, certificate) ->
                JsonObject().apply {
                    // SHA-1 yields 20 bytes, so the signature is 40 hex characters, and it is the
                    // same value the :signature routes look up.
                    val signature: String =
                        DigestBuilder.sha1().update(certificate.encoded).buildHexString()
                    val subjectX500Principal = certificate.subjectX500Principal
                    // With the ?. calls, a null principal produces null for all six name fields
                    // instead of throwing.
                    val subject = JsonObject().apply {
                        addProperty("cn", subjectX500Principal?.commonName())
                        addProperty("o", subjectX500Principal?.organizationName())
                        addProperty("ou", subjectX500Principal?.organizationalUnitName())
                        addProperty("l", subjectX500Principal?.localityName())
                        addProperty("st", subjectX500Principal?.stateName())
                        addProperty("c", subjectX500Principal?.countryName())

                    }
                    add("subject", subject)
                    val issuerX500Principal = certificate.issuerX500Principal
                    val issuer = JsonObject().apply {
                        addProperty("cn", issuerX500Principal?.commonName())
                        addProperty("o", issuerX500Principal?.organizationName())
                        addProperty("ou", issuerX500Principal?.organizationalUnitName())
                        addProperty("l", issuerX500Principal?.localityName())
                        addProperty("st", issuerX500Principal?.stateName())
                        addProperty("c", issuerX500Principal?.countryName())

                    }
                    add("issuer", issuer)
                    addProperty("signature", signature)
                    // notAfter is a java.util.Date, so this is Date.toString() text in the JVM's
                    // default time zone, not an ISO timestamp.
                    addProperty("expiration", certificate.notAfter.toString())
                }
            }
            .let { JsonArray().apply { it.forEach(::add) } }
    } else {
        JsonArray()
    }

/**
 * Any decode or add failure is swallowed and reported as false, so callers learn only success or
 * failure. The stream is not closed here.
 */
internal fun uploadTrustedCertificate(trustListManager: DefaultTrustListManager, inputStream: InputStream): JsonPrimitive {

    return try {
       val cert =  CertificateUtil.decodeCertificate(inputStream)
       trustListManager.addTrustedCertificate(cert)
        JsonPrimitive(true)
    } catch (t: Exception) {
        JsonPrimitive(false)
    }
}

internal fun downloadTrustedCertificate(trustListManager: DefaultTrustListManager,
                                       signature: String, rsp: HttpServletResponse
): Any? {

    // An unknown signature is turned into an IOException so that it takes the same 404 path as
    // read or copy errors.
    try {
        val cert = getCertificate(trustListManager.trustedCertsDir, signature) ?: throw IOException("cert not found: $signature")
        // The download filename is the certificate file's name on disk, not anything derived from
        // its contents.
        rsp.setHeader("Content-Disposition", """attachment; filename="${cert.name}"""")
         cert.inputStream().use { inputStream ->
            IOUtils.copy(inputStream, rsp.outputStream)
        }

    } catch (ex: Exception) {
        rsp.sendError(404)
    }

    // Returns null because the body, if any, has already been written straight to rsp.
    return null
}

/**
 * Same flow as downloadTrustedCertificate, but searches the rejected directory.
 */
internal fun downloadRejectedCertificate(trustListManager: DefaultTrustListManager, signature: String, rsp: HttpServletResponse): Any? {
    try {
        val cert = getCertificate(trustListManager.rejectedDir, signature) ?: throw IOException("cert not found: $signature")
        rsp.setHeader("Content-Disposition", """attachment; filename="${cert.name}"""")
        cert.inputStream().use { inputStream ->
            IOUtils.copy(inputStream, rsp.outputStream)
        }
    } catch (ex: Exception) {
        rsp.sendError(404)
    }

    return null
}

// A certificate's signature is the SHA-1 hex digest of its encoded form.
private fun getCertificate(dir: File, signature: String): File? =
    dir.listCertificates().asSequence().find { (_, certificate) ->
        signature == DigestBuilder.sha1().update(certificate.encoded).buildHexString()
    }?.first

/**
 * Both delete wrappers return a JSON boolean from deleteCertificate.
 */
internal fun deleteRejectedCertificate(trustListManager: DefaultTrustListManager, signature: String): JsonPrimitive =
    deleteCertificate(trustListManager.rejectedDir, signature)

internal fun deleteTrustedCertificate(trustListManager: DefaultTrustListManager, signature: String): JsonPrimitive =
    deleteCertificate(trustListManager.trustedCertsDir, signature)

/**
 * The result is true only when a matching certificate is found and File.delete() succeeds. No
 * match gives false through the elvis, and when several files share a digest only the first found
 * is deleted.
 */
private fun deleteCertificate(certDir: File, signature: String): JsonPrimitive =
    JsonPrimitive(
        certDir.listCertificates().asSequence()
            .find { (_, certificate) ->
                signature ==  DigestBuilder.sha1().update(certificate.encoded).buildHexString()
            }?.let { (file, _) ->
                file.delete()
            } ?: false

    )

/**
 * Moves a rejected certificate into the trusted set. It returns true when a match is found,
 * whether or not the delete succeeded, and false when no file matches.
 */
internal fun trustRejectedCertificate(trustListManager: DefaultTrustListManager, signature: String): JsonPrimitive {

    val rejectedDir = trustListManager.rejectedDir

    return rejectedDir.listCertificates().asSequence()
        .find { (_, certificate) ->
            signature == DigestBuilder.sha1().update(certificate.encoded).buildHexString()
        }
        ?.let { (file, certificate) ->
            file.delete()
            // The certificate was already decoded during the scan, so the manager gets the object
            // rather than re-reading the deleted file.
            trustListManager.addTrustedCertificate(certificate)
            JsonPrimitive(true)
        }
        ?: JsonPrimitive(false)
}

// Files that cannot be decoded as a certificate are skipped.
private fun File.listCertificates(): List<Pair<File, X509Certificate>> =
    listFiles()
        .mapNotNull { file ->
            try {
                // use closes each file before the pair is built, so no handles stay open across
                // the scan.
                val cert = file.inputStream().use { inputStream ->
                    CertificateUtil.decodeCertificate(inputStream)
                }

                Pair(file, cert)
            } catch (t: Exception) {
                // Returning null here lets mapNotNull drop the file, so a corrupt or
                // non-certificate file never breaks a listing or lookup.
                null
            }
        }
