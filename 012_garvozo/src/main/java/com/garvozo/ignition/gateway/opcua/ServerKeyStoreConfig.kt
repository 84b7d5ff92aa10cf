/*
 * Registers the OPC UA server keystore as a singleton resource type that prefers the "local"
 * collection. When no config exists, the default is generated on demand. That default is a new
 * PKCS#12 keystore holding one RSA key pair and its certificate, serialized to bytes and wrapped
 * in KeyStoreConfig. The same fixed password protects both the store and the key entry, and
 * KeyStoreConfig.Codec handles persistence.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.ImmutableBytes
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.ResourceTypeMeta

import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.util.UUID

import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil

object ServerKeyStoreConfig {

    val RESOURCE_TYPE = ResourceType("com.garvozo.opcua", "server-keystore")

    /**
     * getUuid is called only inside defaultConfig, so the UUID is fetched each time a default
     * keystore is generated.
     */
    fun createResourceTypeMeta(getUuid: () -> UUID): ResourceTypeMeta<KeyStoreConfig> =
        ResourceTypeMeta.newBuilder(KeyStoreConfig::class.java).apply {
            resourceType(RESOURCE_TYPE)
            categoryName("OPC UA Server Config")
            singleton()
            preferredResourceCollection("local")
            defaultConfig {
                val serverKeyStore = generateDefaultServerKeyStore(getUuid())
                val keyStoreBytes = ByteArrayOutputStream()
                // The store is written with the same password it was loaded with, so the bytes
                // reopen with that password.
                serverKeyStore.store(keyStoreBytes, "password".toCharArray())
                val serverKeystoreBytes = ImmutableBytes.copyOf(keyStoreBytes.toByteArray())
                KeyStoreConfig(serverKeystoreBytes)
            }
            withCodec(KeyStoreConfig.Codec)
        }.build()

    private fun generateDefaultServerKeyStore(uuid: UUID): KeyStore {
        val keyStore = KeyStore.getInstance("pkcs12")
        // Loading from a null stream starts an empty keystore, which must be done before
        // setKeyEntry can be called.
        keyStore.load(null, "password".toCharArray())

        // Creates a 2048-bit key pair and certificate for the hostnames HostnameUtil resolves from
        // the wildcard address. They are stored under one alias with a chain of one certificate.
        generateServerCertificate(2048, uuid, HostnameUtil.getHostnames("0.0.0.0")).let { (keyPair, certificate) ->
            keyStore.setKeyEntry(
                "server-rsa-sha256",
                keyPair.private,
                "password".toCharArray(),
                arrayOf(certificate),
            )
        }

        return keyStore
    }
}
