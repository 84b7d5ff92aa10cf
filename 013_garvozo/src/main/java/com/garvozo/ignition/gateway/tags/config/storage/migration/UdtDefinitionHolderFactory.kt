/*
 * Singleton function object that turns a string path into a fresh UdtHolder on every call.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.gateway.tags.config.storage.migration.nodes.UdtHolder

internal object UdtDefinitionHolderFactory : (String) -> UdtHolder {
    override fun invoke(path: String): UdtHolder {
        return UdtHolder(path)
    }
}
