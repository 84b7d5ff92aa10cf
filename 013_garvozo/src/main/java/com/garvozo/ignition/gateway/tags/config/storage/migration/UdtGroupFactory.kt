/*
 * Singleton function object that creates a new ConfigProcessor.UdtGroup for each StringPath,
 * usable where a (StringPath) -> UdtGroup function is expected.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.StringPath

internal object UdtGroupFactory :
    (StringPath) -> TagDefinitionConfigGenerator.ConfigProcessor.UdtGroup {
    override fun invoke(path: StringPath): TagDefinitionConfigGenerator.ConfigProcessor.UdtGroup {
        return TagDefinitionConfigGenerator.ConfigProcessor.UdtGroup(path)
    }
}
