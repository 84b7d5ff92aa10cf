/*
 * Parses PEM text into Java security objects. One method builds an RSA private key from the first
 * PEM block. The other collects every certificate found across all blocks. Both read through a
 * BouncyCastle PemReader, which is closed when done.
 */
package com.garvozo.ignition.gateway.opcua.util

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec

import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemReader
import org.slf4j.LoggerFactory

object PemUtil {

    private val LOGGER = LoggerFactory.getLogger(PemUtil::class.java)

    /**
     * Deserialize PEM string to [PrivateKey].
     */
    fun readPemEncodedPrivateKey(pem: String): PrivateKey {
        // Only the first PEM block is read. Its content must be a PKCS#8 encoding of an RSA key,
        // or KeyFactory throws. If the text holds no block at all, readPemObject returns null and
        // reading its content fails.
        PemReader(pem.reader()).use { pemReader ->
            val pemObject = pemReader.readPemObject()
            val contentBytes = pemObject.content
            val keySpec = PKCS8EncodedKeySpec(contentBytes)

            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePrivate(keySpec)
        }
    }

    /**
     * Deserialize PEM string to list of [X509Certificate].
     */
    fun readPemEncodedCertificateChain(pem: String): List<X509Certificate> {
        val certificateFactory = CertificateFactory.getInstance("X.509")

        val certificates = mutableListOf<X509Certificate>()

        PemReader(pem.reader()).use { pemReader ->
            var pemObject: PemObject? = pemReader.readPemObject()

            // The loop runs until readPemObject returns null at the end of input. Each block is
            // parsed on its own.
            while (pemObject != null) {
                val contentBytes = pemObject.content
                try {
                    val cert = certificateFactory.generateCertificate(contentBytes.inputStream()) as X509Certificate
                    certificates.add(cert)
                } catch (e: Exception) {
                    LOGGER.warn("ignoring invalid content in PEM: ${contentBytes.decodeToString()}")
                }
                pemObject = pemReader.readPemObject()
            }
        }

        // Certificates come back in the order their blocks appear in the text.
        return certificates
    }
}
