/*
 * Gathers tag config write events from one or more providers into a single shared map keyed by
 * provider plus folder path, then turns that map into create operations. Each output from
 * forProvider forwards into the same cache, so all writes should finish before resources is read.
 * Reading resources sorts each folder's stored configs in place and builds two resources per
 * cached path.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.resourcecollection.ChangeOperation
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.tags.TagUtilities
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.gateway.tags.resource.TagConfigResource

/**
 * Collects tag configs written through the outputs from [forProvider] and groups them by folder path.
 *
 * Read [resources] to get one folder [Resource] and one config [Resource] for each folder,
 * wrapped as create operations.
 */
class TagConfigToResource {

    private val collection = "core"

    val resources: List<ChangeOperation> get() =
        folderCache.values.flatMap { it.toResources(collection) }.map { ChangeOperation.newCreateOp(it) }

    private val folderCache = mutableMapOf<TagPath, ResourceParts>()

    fun forProvider(provider: String) = object : TagConfigOutput {
        override fun write(event: TagConfigOutput.Event) {
            write(provider, event)
        }
    }

    private fun write(provider: String, event: TagConfigOutput.Event) {
        // Putting the provider into the key keeps same-named folders of different providers apart.
        val tagPath = BasicTagPath(provider, event.path.parts.toList())
        // Repeated events for one path reuse a single entry, so configs accumulate and a later
        // Folder event replaces the earlier folder config.
        val parts = folderCache.computeIfAbsent(tagPath) { ResourceParts(it) }
        when (event) {
            is TagConfigOutput.Event.Folder -> parts.folderConfig = event.config
            is TagConfigOutput.Event.TagConfigGroup -> parts.configs.addAll(event.configs)
            is TagConfigOutput.Event.TypeConfigGroup -> parts.configs.addAll(event.configs)
        }
    }

    private class ResourceParts(val path: TagPath) {
        var folderConfig: TagConfiguration? = null
            set(value) {
                // Stamps this folder's path onto the assigned config, while assigning null just
                // clears it.
                value?.path = path
                field = value
            }

        val configs = mutableListOf<TagConfiguration>()

        fun toResources(collection: String): List<Resource> {
            // Sorts in place by config name, so each read of resources reorders the stored list.
            configs.sortWith(TagUtilities.TAG_CONFIG_NAME_COMPARATOR)

            return listOf(
                TagConfigResource.createFolderResource(path, collection),
                TagConfigResource.createResource(path, folderConfig, configs, collection)
            )
        }
    }
}
