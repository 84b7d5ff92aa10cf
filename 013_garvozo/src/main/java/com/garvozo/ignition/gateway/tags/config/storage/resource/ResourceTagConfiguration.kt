/*
 * Pairs a tag configuration with resource metadata (resource path, signature, defining collection,
 * folder flag) and delegates every TagConfiguration member to baseConfig. withoutChildren keeps
 * this metadata but rebuilds the base from path, properties and isNew.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.StringPath
import com.garvozo.ignition.common.resourcecollection.ResourceSignature
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.TagConfiguration

data class ResourceTagConfiguration(
    val resourcePath: StringPath,
    val baseConfig: TagConfiguration,
    val signature: ResourceSignature?,
    val definingCollection: String?,
    val isFolder: Boolean,
) : TagConfiguration by baseConfig {

    fun withoutChildren(): ResourceTagConfiguration {
        return copy(
            baseConfig = BasicTagConfiguration(
                path,
                tagProperties,
                isNew,
            ),
        )
    }
}
