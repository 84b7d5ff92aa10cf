package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.config.SingletonResourceHandler
import com.garvozo.ignition.gateway.model.GatewayContext
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Holds a PKCS12 [KeyStore] loaded from the [KeyStoreConfig] resource.
 *
 * The [KeyStore] is reloaded whenever the resource is updated. Updates and reads both acquire
 * [lock].
 */
abstract class KeyStoreConfigResourceHandler(
    context: GatewayContext,
    resourceTypeMeta: ResourceTypeMeta<KeyStoreConfig>
) : SingletonResourceHandler<KeyStoreConfig>(context, resourceTypeMeta) {

    /**
     * Guards keyStore, so a reload cannot swap the store while a lookup is reading it.
     */
    protected var lock = ReentrantLock()

    /**
     * The loaded PKCS12 [KeyStore], or null if no keystore bytes are configured.
     */
    protected var keyStore: KeyStore? = null

    init {
        // Loads whatever resource exists at construction time, so lookups work before the first
        // update arrives.
        onResourceUpdated(resource)
    }

    protected final override fun onResourceUpdated(resource: KeyStoreConfig?) {
        lock.withLock {
            // Reload the keystore every time the resource changes
            keyStore = if (resource?.keyStoreBytes != null) {
                // A failed load throws inside the lock and keyStore keeps its previous value.
                KeyStore.getInstance("pkcs12").apply {
                    load(resource.keyStoreBytes.bytesAsStream, "password".toCharArray())
                }
            } else null
        }
    }

    /**
     * Gets the retrieved certificate chain (X509Certificates) from the KeyStore.
     *
     * @param alias The enrolled alias of the certificate to retrieve.
     */
    fun getCertificateChain(alias: String): List<X509Certificate>? {
        lock.withLock {
            // Throws ClassCastException if any entry in the chain is not an X509Certificate.
            return keyStore?.getCertificateChain(alias)?.map { it as X509Certificate }
        }
    }

    /**
     * Gets a public-private keypair for a given alias if the certificate and private key are
     * available in the keystore.
     *
     * @param alias The enrolled alias of the certificate.
     * @param password The password used to decrypt the private key. [KeyStoreConfigResourceHandler] loads
     * the keystore as PKCS12 with "password" as the store password.
     */
    fun getKeyPair(alias: String, password: String): KeyPair? {
        lock.withLock {
            // Both parts must be found under the same alias; if either is missing, the result is
            // null.
            val certificate = keyStore?.getCertificate(alias) as? X509Certificate
            val privateKey = keyStore?.getKey(alias, password.toCharArray()) as? PrivateKey

            return if (certificate != null && privateKey != null) {
                KeyPair(certificate.publicKey, privateKey)
            } else null
        }
    }
}
