/*
 * Creates a key store holding one self-signed RSA key and certificate for an OPC UA client, stored
 * under a fixed alias and password. The companion invoke builds the instance and calls initialize
 * before returning it. initializeKeystore fills a given KeyStore by generating the key pair and
 * certificate, and getDefaultKeyPair reads that entry back with the same alias and password.
 */
package com.garvozo.ignition.gateway.opcua

import java.security.KeyPair
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.UUID
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator

class ClientOpcUaKeyStore private constructor(
    private val settings: Settings,
    private val applicationUuid: UUID
) : KeyStoreManager(settings) {
    companion object {
        const val DEFAULT_CLIENT_ALIAS = "client"
        const val DEFAULT_CLIENT_PASSWORD = "password"

        /**
         * A fresh random UUID is taken on each call unless one is passed, so each instance gets
         * its own application URI.
         */
        operator fun invoke(
            settings: Settings,
            applicationUuid: UUID = UUID.randomUUID()
        ): ClientOpcUaKeyStore = ClientOpcUaKeyStore(settings, applicationUuid).apply { initialize() }
    }


    override fun initializeKeystore(keyStore: KeyStore) {
        val (clientKeyPair, clientCertificate) = generateSelfSignedCertificate()

        // This password must match the one getDefaultKeyPair passes, or the entry cannot be read
        // back.
        keyStore.setKeyEntry(
            getDefaultAlias(),
            clientKeyPair.private,
            DEFAULT_CLIENT_PASSWORD.toCharArray(),
            arrayOf(clientCertificate)
        )
    }

    override fun getDefaultAlias(): String = DEFAULT_CLIENT_ALIAS

    override fun getDefaultKeyPair(): KeyPair? {
        return getKeyPair(getDefaultAlias(), DEFAULT_CLIENT_PASSWORD)
    }

    override fun generateSelfSignedCertificate(): Pair<KeyPair, X509Certificate> {
        val keyPair: KeyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(settings.defaultKeyLength)

        val applicationUri = "urn:example:ignition:opcua:client:$applicationUuid"

        val certificate: X509Certificate = SelfSignedCertificateBuilder(keyPair)
            .setCommonName("Ignition OPC UA Client")
            .setOrganization("Example Org")
            .setLocalityName("Exampleville")
            .setStateName("CA")
            .setCountryCode("US")
            .setApplicationUri(applicationUri)
            .build()

        return Pair(keyPair, certificate)
    }
}
