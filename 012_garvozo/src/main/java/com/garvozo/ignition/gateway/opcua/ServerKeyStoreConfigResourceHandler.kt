/*
 * Backs the OPC UA server's application certificates with a key store held by the parent handler,
 * presenting it to Milo as a CertificateStore keyed by certificate-type NodeId. getAlias turns
 * each NodeId into a key-store alias, and every key-store access runs under the inherited lock.
 * get, contains and remove act only on the in-memory store. set and regenerateCertificate also
 * serialize the whole store inside the lock, then, outside it, hand the bytes to updateResource as
 * a new KeyStoreConfig and wait for that to finish.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.ImmutableBytes
import com.garvozo.ignition.gateway.model.GatewayContext
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.security.CertificateStore
import org.eclipse.milo.opcua.stack.core.security.CertificateStore.Entry
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.UUID
import kotlin.concurrent.withLock

class ServerKeyStoreConfigResourceHandler(context: GatewayContext, private val getUuid: () -> UUID) :
    KeyStoreConfigResourceHandler(context, ServerKeyStoreConfig.createResourceTypeMeta(getUuid)),
    CertificateStore {

    /**
     * Reads the alias that regenerateCertificate writes and that getAlias assigns to
     * RsaSha256ApplicationCertificateType.
     */
    fun getDefaultCertificateChain(): List<X509Certificate>? = getCertificateChain(RSA_SHA256_ALIAS)

    fun regenerateCertificate(hostnames: Collection<String>, customizer: (SelfSignedCertificateBuilder) -> Unit) {
        // Key size 2048 and the current UUID from getUuid go to the generator, and customizer
        // receives the SelfSignedCertificateBuilder so it can adjust it.
        val (keyPair, certificate) = generateServerCertificate(2048, getUuid(), hostnames, customizer)

        val buffer = ByteArrayOutputStream()

        // Writing and serializing under one lock keeps the stored bytes consistent with the entry
        // just set, even if set or remove runs concurrently.
        lock.withLock {
            keyStore?.setKeyEntry(RSA_SHA256_ALIAS, keyPair.private, PASSWORD, arrayOf(certificate))
            keyStore?.store(buffer, PASSWORD)
        }

        // With no key store neither call runs, so the buffer stays empty and no update is sent.
        if (buffer.size() > 0) {
            val data = KeyStoreConfig(ImmutableBytes.copyOf(buffer.toByteArray()))
            // join blocks the caller until the resource update completes.
            updateResource(data).join()
        }
    }

    override fun contains(certificateTypeId: NodeId): Boolean = lock.withLock {
        keyStore?.containsAlias(getAlias(certificateTypeId)) ?: false
    }

    override fun get(certificateTypeId: NodeId): Entry? {
        val alias = getAlias(certificateTypeId)

        return lock.withLock {
            // as? gives null for a missing alias or a key that is not private, and get then
            // returns null.
            val key = keyStore?.getKey(alias, PASSWORD) as? PrivateKey
            val certs = keyStore?.getCertificateChain(alias)?.map { it as X509Certificate }

            if (key != null && certs != null) {
                Entry(key, certs.toTypedArray())
            } else {
                null
            }
        }
    }

    override fun remove(certificateTypeId: NodeId): Entry? {
        val alias = getAlias(certificateTypeId)

        return lock.withLock {
            val entry = keyStore?.getEntry(alias, KeyStore.PasswordProtection(PASSWORD))

            // A missing alias or any other entry type is left in place and yields null.
            if (entry is KeyStore.PrivateKeyEntry) {
                keyStore?.deleteEntry(alias)

                val key = entry.privateKey
                val certificates = entry.certificateChain.map { it as X509Certificate }.toTypedArray()

                Entry(key, certificates)
            } else {
                null
            }
        }
    }

    override fun set(certificateTypeId: NodeId, entry: Entry) {
        val alias = getAlias(certificateTypeId)

        val buffer = ByteArrayOutputStream()

        lock.withLock {
            keyStore?.setKeyEntry(alias, entry.privateKey, PASSWORD, entry.certificateChain)
            keyStore?.store(buffer, PASSWORD)
        }

        if (buffer.size() > 0) {
            val data = KeyStoreConfig(ImmutableBytes.copyOf(buffer.toByteArray()))
            updateResource(data).join()
        }
    }

    private fun getAlias(certificateTypeId: NodeId): String {
        // Any other type uses its parseable string form, so each distinct NodeId gets its own
        // alias.
        return if (certificateTypeId == NodeIds.RsaSha256ApplicationCertificateType)
            RSA_SHA256_ALIAS
        else
            certificateTypeId.toParseableString()
    }

    companion object {
        private const val RSA_SHA256_ALIAS = "server-rsa-sha256"

        // A fresh array on each access, since key store calls receive the password array directly.
        private val PASSWORD: CharArray
            get() = "password".toCharArray()
    }
}
