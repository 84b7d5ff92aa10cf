/*
 * Defines the singleton resource that holds the server's UUID and how it is stored. The codec
 * writes the UUID as text to uuid.txt and reads it back, failing with DecodingException when the
 * file is missing or does not parse. When no resource exists yet, the default config supplies a
 * freshly generated random UUID.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.DecodedResourceImpl
import com.garvozo.ignition.gateway.config.DecodingException
import com.garvozo.ignition.gateway.config.ResourceCodec
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import java.util.UUID

/**
 * Each no-argument construction draws a new random UUID, so two default instances differ.
 */
data class UuidConfig(val uuid: UUID = UUID.randomUUID()) {
    companion object {
        val RESOURCE_TYPE = ResourceType("com.garvozo.opcua", "uuid")

        val RESOURCE_TYPE_META = ResourceTypeMeta.newBuilder(UuidConfig::class.java)
            .resourceType(RESOURCE_TYPE)
            .categoryName("OPC UA Server Config")
            .singleton()
            .preferredResourceCollection("local")
            .defaultConfig { UuidConfig() }
            .withCodec(Codec)
            .build()

        object Codec : ResourceCodec<UuidConfig> {
            override fun encode(config: UuidConfig, builder: ResourceBuilder) {
                // toString yields the hyphenated form that UUID.fromString in decode accepts.
                builder.putData("uuid.txt", config.uuid.toString())
            }

            override fun decode(resource: Resource): DecodedResource<UuidConfig> {
                val uuid = resource.getData("uuid.txt")
                    .map { bytes ->
                        val string = bytes.bytesAsString
                        try {
                            UUID.fromString(string)
                        } catch (e: Exception) {
                            // The message keeps the offending text, and the parse error is kept as
                            // the cause.
                            throw DecodingException("invalid UUID: $string", e)
                        }
                    }
                    .orElseThrow { DecodingException("missing uuid.txt") }

                return DecodedResourceImpl(resource, UuidConfig(uuid))
            }
        }
    }
}
