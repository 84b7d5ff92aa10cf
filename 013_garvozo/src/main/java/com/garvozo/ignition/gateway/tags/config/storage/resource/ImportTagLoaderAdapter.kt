/*
 * Imports a batch of tag configurations by splitting them into type definitions and ordinary tags,
 * flattening nested folders into flat lists, and handing both lists to a TagConfigLoader. Each
 * flattened entry gets its full path from its parent path plus its Name property and has its
 * permission model upgraded. Each list is sorted by path length, so folders come before their
 * contents. The loader calls back into the private listener, whose onInitialLoad saves each config
 * through the provider; its other callbacks either return true or throw.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.codahale.metrics.MetricRegistry
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.tags.TagProviderImpl
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition
import com.garvozo.ignition.gateway.tags.config.storage.ProviderTagStorageManager

class ImportTagLoaderAdapter(
    private val tagProvider: TagProviderImpl,
    private val collisionPolicy: CollisionPolicy,
    private val securityContext: SecurityContext,
    private val logger: LoggerEx,
    private val inExecutorThread: ThreadLocal<Boolean>,
) {

    /**
     * Only allowParallelLoad and onInitialLoad are usable; the remaining callbacks throw if the
     * loader calls them.
     */
    private val listener = object : ProviderTagStorageManager.TagStorageListener {
        override fun allowParallelLoad(): Boolean {
            return true
        }

        override fun onDefinitionLoad(definitions: List<TagConfigDefinition>?, sortByRank: Boolean) {
            throw IllegalArgumentException("Not implemented")
        }

        // The thread-local flag is true only while this save runs, and the finally block clears it
        // even when the save throws.
        override fun onInitialLoad(config: TagConfiguration): List<QualityCode> {
            try {
                inExecutorThread.set(true)
                // The second argument is true for every collision policy except Rename.
                return tagProvider.saveTagConfigInternal(
                    mutableListOf(config),
                    collisionPolicy != CollisionPolicy.Rename,
                    collisionPolicy,
                    securityContext,
                )
            } finally {
                inExecutorThread.set(false)
            }
        }

        override fun onConfigurationChange(configs: List<ResourceTagConfiguration>) {
            throw IllegalArgumentException("Not implemented")
        }

        override fun onFolderDeleted(folderPath: TagPath?, tagsOnly: Boolean, fromTagSystem: Boolean) {
            throw IllegalArgumentException("Not implemented")
        }
    }

    /**
     * Parsing rewrites the path of every visited input config in place, and a fresh MetricRegistry
     * is created for each import.
     */
    fun importTags(edits: List<TagConfiguration>): List<QualityCode> {
        val types = parseTypes(edits)
        val tags = parseTags(edits)

        return TagConfigLoader.tagConfig(listener, MetricRegistry(), logger)
            .process(types, tags)
    }

    /**
     * Only edits under a type path are kept, with their parent path as the starting point;
     * sortedBy is stable, so entries of equal depth keep their input order.
     */
    private fun parseTypes(edits: List<TagConfiguration>): List<TagConfiguration> {
        return edits
            .filter { TagConstants.isTypePath(it.path) }
            .flatMap { doParseTypes(it, it.path.parentPath) }
            .onEach { TagProviderImpl.upgradePermissionModel(it, false) }
            .sortedBy { it.path.pathLength }
    }

    private fun parseTags(edits: List<TagConfiguration>): List<TagConfiguration> {
        return edits
            .filterNot { TagConstants.isTypePath(it.path) }
            .flatMap { doParseTags(it, it.path.parentPath) }
            .onEach { TagProviderImpl.upgradePermissionModel(it, false) }
            .sortedBy { it.path.pathLength }
    }

    /**
     * Keeps path and properties but drops children, since a folder's children are emitted as
     * separate entries.
     */
    private fun TagConfiguration.removeChildren(): TagConfiguration {
        return BasicTagConfiguration(
            path,
            tagProperties,
            true
        )
    }

    /**
     * Recursively keeps UDT types and instances whole, splits folders into themselves plus their
     * flattened contents, and drops any other kind. Example: folder A under P holding UdtType B
     * yields [P/A without children, P/A/B].
     */
    private fun doParseTypes(config: TagConfiguration, path: TagPath): List<TagConfiguration> {
        // the full path is assigned regardless of the tag's type
        val fullPath = path.getChildPath(config[WellKnownTagProps.Name])
        config.path = fullPath
        return when (config.type) {
            TagObjectType.UdtType -> {
                listOf(config)
            }
            TagObjectType.UdtInstance -> {
                listOf(config)
            }
            TagObjectType.Folder -> {
                // the folder itself without children, followed by its flattened children
                listOf(
                    config.removeChildren()
                ) + config.children.flatMap {
                    doParseTypes(it, fullPath)
                }
            }
            else -> emptyList()
        }
    }

    /**
     * Same walk as doParseTypes, but it keeps UDT instances and atomic tags, so UdtType entries
     * are dropped here.
     */
    private fun doParseTags(config: TagConfiguration, path: TagPath): List<TagConfiguration> {
        // the full path is assigned regardless of the tag's type
        val fullPath = path.getChildPath(config[WellKnownTagProps.Name])
        config.path = fullPath
        return when (config.type) {
            TagObjectType.UdtInstance -> {
                listOf(config)
            }
            TagObjectType.Folder -> {
                // the folder itself without children, followed by its flattened children
                listOf(
                    config.removeChildren()
                ) + config.children.flatMap {
                    doParseTags(it, fullPath)
                }
            }
            TagObjectType.AtomicTag -> {
                listOf(config)
            }
            else -> {
                emptyList()
            }
        }
    }
}
