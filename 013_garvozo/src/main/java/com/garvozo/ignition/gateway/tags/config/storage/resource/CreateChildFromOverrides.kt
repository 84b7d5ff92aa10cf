/*
 * Merge function that discards its first configuration argument and returns the second argument
 * itself, unmodified.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.tags.config.TagConfiguration

internal object CreateChildFromOverrides : (TagConfiguration, TagConfiguration) -> TagConfiguration {
    override fun invoke(configuration: TagConfiguration, config: TagConfiguration) = config
}
