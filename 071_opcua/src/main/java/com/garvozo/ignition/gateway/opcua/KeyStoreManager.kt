package com.garvozo.ignition.gateway.opcua

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A [KeyStoreManager] handles initialization and access of a [KeyStore] for OPC-UA.
 *
 * It also maintains a self-signed certificate for the host. Implementers of this
 * class should follow the guidance specified by the OPC-UA spec. Importantly,
 * implementations must override this class and make the constructor private. This
 * prevents other classes which may instantiate a generic [KeyStoreManager] from
 * doing so; only application-specific classes may do so, as the correct settings
 * should be known ahead-of-time.
 */
abstract class KeyStoreManager(
    private val settings: Settings
) {
    private val logger: Logger = LoggerFactory.getLogger(KeyStoreManager::class.java)

    /**
     * Unusable until initialize() loads it; every getter depends on that having happened.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("pkcs12")

    fun getDefaultCertificateChain() = getCertificateChain(getDefaultAlias())

    /**
     * Null when no chain is stored under the alias; each entry is cast, so a non-X509 certificate
     * throws.
     */
    fun getCertificateChain(alias: String): List<X509Certificate>? = keyStore
        .getCertificateChain(alias)
        ?.map { it as X509Certificate }

    fun getKeyPair(alias: String, password: String): KeyPair? {
        // The public key comes from the stored certificate, since PKCS12 key entries hold only the
        // private key.
        val publicKey = (keyStore.getCertificate(alias) as? X509Certificate)?.publicKey
        val privateKey = keyStore.getKey(alias, password.toCharArray()) as? PrivateKey

        return if (publicKey != null && privateKey != null)
            KeyPair(publicKey, privateKey)
        else
            null
    }

    /**
     * Perform initialization of any keypairs needed by the KeyStore.
     */
    protected abstract fun initializeKeystore(
        keyStore: KeyStore,
        customizer: (SelfSignedCertificateBuilder) -> Unit
    )

    /**
     * Rewrites the entries in memory, then persists the whole store over the existing file with
     * the store password.
     */
    fun reinitializeDefaultKeystore(customizer: (SelfSignedCertificateBuilder) -> Unit) {
        initializeKeystore(keyStore, customizer)

        keyStore.store(
            FileOutputStream(settings.keyStoreFile),
            settings.keyStorePassword.toCharArray()
        )
    }

    abstract fun getDefaultAlias(): String

    abstract fun getDefaultKeyPair(): KeyPair?

    abstract fun generateSelfSignedCertificate(customizer: (SelfSignedCertificateBuilder) -> Unit = {}): Pair<KeyPair, X509Certificate>

    /**
     * The key length is passed to RSA key generation, 2048 bits unless set.
     */
    data class Settings(val keyStoreFile: File, val keyStorePassword: String, val defaultKeyLength: Int = 2048)

    /**
     * Load the KeyStore. If the keystore file does not exist yet, a new KeyStore is
     * initialized and written to it.
     */
    protected fun initialize() {
        logger.info("Loading KeyStore at ${settings.keyStoreFile.absolutePath}")

        // An existing file is loaded as is and never regenerated here; a wrong password makes the
        // load throw.
        if (settings.keyStoreFile.exists()) {
            keyStore.load(FileInputStream(settings.keyStoreFile), settings.keyStorePassword.toCharArray())
        } else {
            // Loading with a null stream creates an empty store that can then take entries.
            keyStore.load(null, settings.keyStorePassword.toCharArray())

            // The new store is written to disk only after the default entry exists, so the file is
            // never empty.
            initializeKeystore(keyStore, {})

            keyStore.store(
                FileOutputStream(settings.keyStoreFile),
                settings.keyStorePassword.toCharArray()
            )
        }
    }
}
