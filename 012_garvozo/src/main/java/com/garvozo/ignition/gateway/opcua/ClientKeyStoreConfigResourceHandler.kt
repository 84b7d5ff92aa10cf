/*
 * Adds client operations to the shared key-store handler, all keyed by the alias "client".
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.ImmutableBytes
import com.garvozo.ignition.gateway.model.GatewayContext
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder
import java.io.ByteArrayOutputStream
import java.security.cert.X509Certificate
import java.util.UUID
import kotlin.concurrent.withLock

class ClientKeyStoreConfigResourceHandler(
    context: GatewayContext,
    private val getUuid: () -> UUID
) : KeyStoreConfigResourceHandler(context, ClientKeyStoreConfig.createResourceTypeMeta(getUuid)) {

    fun getDefaultCertificateChain(): List<X509Certificate>? = getCertificateChain("client")

    fun regenerateCertificate(customizer: SelfSignedCertificateBuilder.() -> Unit) {
        // Key generation runs outside the lock, so only the store update and its serialization are
        // held under it.
        val (keyPair, certificate) = generateClientCertificate(2048, getUuid(), customizer)

        val os = ByteArrayOutputStream()
        lock.withLock {
            keyStore?.setKeyEntry("client", keyPair.private, "password".toCharArray(), arrayOf(certificate))
            keyStore?.store(os, "password".toCharArray())
        }

        // With no loaded store, both calls are skipped and os stays empty, so no resource update
        // is made.
        if (os.size() > 0) {
            val bytes = ImmutableBytes.copyOf(os.toByteArray())
            // join blocks until the stored resource has been updated.
            updateResource(KeyStoreConfig(bytes)).join()
        }
    }
}
