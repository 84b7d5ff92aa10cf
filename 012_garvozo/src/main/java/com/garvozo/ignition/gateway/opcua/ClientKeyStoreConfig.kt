/*
 * Registers the client key store as a singleton config resource whose default is a freshly
 * generated PKCS#12 store. The default holds a 2048-bit client key and certificate made for the
 * UUID returned by getUuid when the default is built. It is serialized with the fixed store
 * password and wrapped as KeyStoreConfig.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.ImmutableBytes
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.util.UUID

object ClientKeyStoreConfig {

    val RESOURCE_TYPE = ResourceType("com.garvozo.opcua", "client-keystore")

    fun createResourceTypeMeta(getUuid: () -> UUID): ResourceTypeMeta<KeyStoreConfig> =
        ResourceTypeMeta.newBuilder(KeyStoreConfig::class.java)
            .resourceType(RESOURCE_TYPE)
            .categoryName("OPC UA Client Config")
            .singleton()
            .preferredResourceCollection("local")
            .defaultConfig {
                val clientKeyStore = generateDefaultClientKeyStore(getUuid())

                val clientKeystoreBytes = with(ByteArrayOutputStream()) {
                    clientKeyStore.store(this, "password".toCharArray())
                    ImmutableBytes.copyOf(toByteArray())
                }

                KeyStoreConfig(clientKeystoreBytes)
            }
            .withCodec(KeyStoreConfig.Codec)
            .build()

    private fun generateDefaultClientKeyStore(uuid: UUID): KeyStore {

        val keyStore = KeyStore.getInstance("pkcs12").apply {
            // Loading a null stream yields an empty store, which setKeyEntry needs.
            load(null, "password".toCharArray())
        }

        val (clientKeyPair, clientServerCertificate) = generateClientCertificate(2048, uuid)

        // The alias "client" is the one the resource handler later reads and overwrites.
        keyStore.setKeyEntry("client", clientKeyPair.private, "password".toCharArray(), arrayOf(clientServerCertificate))

        return keyStore
    }
}
