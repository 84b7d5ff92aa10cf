/*
 * Holds optional keystore bytes and maps them to and from a configuration resource. Codec.encode
 * stores the bytes under the data key keystore.pfx, and decode reads that same key back, so both
 * names must match.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.ImmutableBytes
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.DecodedResourceImpl
import com.garvozo.ignition.gateway.config.ResourceCodec

data class KeyStoreConfig(
    val keyStoreBytes: ImmutableBytes?
) {
    object Codec : ResourceCodec<KeyStoreConfig> {
        override fun encode(config: KeyStoreConfig, builder: ResourceBuilder) {
            // With null bytes nothing is written, so a later decode finds no entry and yields null
            // bytes.
            config.keyStoreBytes?.let {
                builder.putData("keystore.pfx", it)
            }
        }

        override fun decode(resource: Resource): DecodedResource<KeyStoreConfig> {
            // A missing entry becomes null through orElse rather than an error.
            val keyStoreBytes = resource.getData("keystore.pfx").orElse(null)
            return DecodedResourceImpl(resource, KeyStoreConfig(keyStoreBytes))
        }
    }
}
