/*
 * Supplies the client-side key store. The factory builds the object and then runs the inherited
 * initialize. That call either loads the key file or, if the file is missing, calls
 * initializeKeystore to create and save a new entry. The entry holds a fresh RSA key pair and its
 * self-signed certificate under one fixed alias and key password. getDefaultKeyPair reads it back
 * with that same pair, so they must stay in sync.
 */
package com.garvozo.ignition.gateway.opcua

import java.security.KeyPair
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.UUID

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator

class ClientOpcUaKeyStore private constructor(
    private val settings: KeyStoreManager.Settings,
    private val applicationUuid: UUID
) : KeyStoreManager(settings) {

    companion object {
        const val DEFAULT_CLIENT_ALIAS = "client"
        const val DEFAULT_CLIENT_PASSWORD = "password"

        /**
         * Creates the key store and loads or initializes it, since the constructor is private.
         */
        operator fun invoke(
            settings: KeyStoreManager.Settings,
            applicationUuid: UUID = UUID.randomUUID()
        ): ClientOpcUaKeyStore {
            // Initialization runs after construction so that applicationUuid is set before
            // initializeKeystore reads it.
            return ClientOpcUaKeyStore(settings, applicationUuid).apply { initialize() }
        }
    }

    override fun getDefaultAlias(): String {
        return DEFAULT_CLIENT_ALIAS
    }

    override fun getDefaultKeyPair(): KeyPair? {
        return getKeyPair(
            alias = getDefaultAlias(),
            password = DEFAULT_CLIENT_PASSWORD
        )
    }

    override fun initializeKeystore(keyStore: KeyStore,
        customizer: (SelfSignedCertificateBuilder) -> Unit
    ) {

        val (clientKeyPair, clientCertificate) = generateSelfSignedCertificate(customizer)
        keyStore.setKeyEntry(
            getDefaultAlias(),
            clientKeyPair.private,
            DEFAULT_CLIENT_PASSWORD.toCharArray(),
            arrayOf(clientCertificate)
        )
    }

    override fun generateSelfSignedCertificate(customizer: (SelfSignedCertificateBuilder) -> Unit): Pair<KeyPair, X509Certificate> {
        val clientKeyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(settings.defaultKeyLength)

        // Unless a UUID is passed in, each instance gets a random one, so each certificate gets
        // its own application URI.
        val applicationUri = "urn:example:ignition:opcua:client:$applicationUuid"

        val builder = SelfSignedCertificateBuilder(clientKeyPair)
            .setCommonName("Ignition OPC UA Client")
            .setOrganization("Example Corp")
            .setLocalityName("Exampleville")
            .setStateName("CA")
            .setCountryCode("US")
            .setApplicationUri(applicationUri)

        // The customizer runs last, so it can override any subject field or URI set above.
        customizer(builder)

        return clientKeyPair to builder.build()
    }
}
