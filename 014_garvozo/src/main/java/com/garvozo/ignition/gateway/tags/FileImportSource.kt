/*
 * Builds an in-memory tree of tag configurations from a list of imported configs and serves it to
 * the tag creator as a staging source. The constructor either installs a UDT-only import through
 * installChild or merges each config into a chain of folders created on demand, filling in missing
 * tag types as it goes. createSessionData counts the built tree inside and outside the _types_
 * folder, and getConfigForStaging walks it by path components. All lookups match children by name,
 * so an import whose name already exists under a parent merges its children into the existing
 * node.
 */
package com.garvozo.ignition.gateway.tags

import com.garvozo.ignition.common.TagCreatorUtil.Modify
import com.garvozo.ignition.common.TagCreatorUtil.SessionInfo
import com.garvozo.ignition.common.config.BasicBoundPropertySet
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.childByName
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.Name
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.TagType
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.TypeId
import com.garvozo.ignition.common.tags.config.types.TagObjectType.AtomicTag
import com.garvozo.ignition.common.tags.config.types.TagObjectType.Folder
import com.garvozo.ignition.common.tags.config.types.TagObjectType.UdtInstance
import com.garvozo.ignition.common.tags.config.types.TagObjectType.UdtType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.gateway.tags.TagCreator.Source

class FileImportSource(importConfigs: List<TagConfiguration>) : Source {

    /**
     * Root of the built tree; it has an empty path, and every imported or generated node is added
     * beneath it.
     */
    private val importRoot: TagConfiguration = BasicTagConfiguration.createNew(BasicTagPath(null))

    init {
        // If the list is just UDTs (first top level tag is a UDT) build the _types_ folder so we can run the diff
        if (importConfigs.isNotEmpty() && importConfigs.onlyUdts()) {
            buildToTypesFolder(importConfigs)
        } else {
            importConfigs.forEach { config ->
                val path = config.path
                var currentConfig = importRoot

                (0 until path.pathLength - 1).forEach {
                    val part = path.getPathComponent(it)
                    currentConfig = currentConfig.children.firstOrNull { tag ->
                        tag.name == part
                    } ?: run {
                        // Make the folder
                        val folderPath: TagPath = BasicTagPath(
                            null,
                            listOf(part)
                        )
                        val folderConfig = BasicTagConfiguration(
                            folderPath,
                            BasicBoundPropertySet().apply {
                                set(Name, part)
                                set(TagType, Folder)
                            },
                            true
                        )
                        // Add that config to current config
                        currentConfig.addChild(folderConfig)
                        folderConfig
                    }
                }
                // Rewrites the incoming config's path to its last component only, since its
                // position is now expressed by its parent in the tree.
                config.path = BasicTagPath(null, listOf(path.lastPathComponent))
                val parent = currentConfig.children.firstOrNull { tag ->
                    tag.name == path.lastPathComponent
                }
                // On a name match only the import's children are moved under the existing node;
                // the import's own properties are not applied to it.
                if (parent != null) {
                    // A tag with the same name already exists here, add the import's children to it
                    config.children.map { it.validateTagType() }.forEach {
                        parent.addChild(it)
                    }
                } else {
                    // No tag with that name exists yet, add the import itself
                    currentConfig.addChild(config.validateTagType())
                }
            }
        }
    }

    // Since we are not auto-generating configs we need to infer the TagType here
    private fun TagConfiguration.validateTagType(): TagConfiguration {
        // Only configs without a TagType are changed: a non-blank TypeId wins over having
        // children, so a typed node with children becomes UdtInstance, not Folder.
        if (get(TagType) == null) {
            // Definitely have a UDT Instance on the config or incomplete import data
            val typeId = getOrElse(TypeId, null)
            val type = when {
                !typeId.isNullOrBlank() -> UdtInstance
                children.isNotEmpty() -> Folder
                else -> AtomicTag
            }
            this.type = type
        }
        // Recurses into children whether or not this node already had a type, so nested untyped
        // tags are also resolved.
        children.forEach { it.validateTagType() }
        return this
    }

    override fun useProviderExecutionQueue(modify: Modify): Boolean = true

    override fun createSessionData(key: String): SessionInfo {
        // Counts each top-level entry with initial set to false, so top-level folders themselves
        // add one to the tag count.
        val tagCount = importRoot.children.filter { it.name != "_types_" }.map {
            countTags(false, it)
        }.fold(TagCount.Empty) { a, b -> a + b }
        // Everything under _types_ counts toward the UDT figure through total; for two UDT types
        // plus one subfolder, total is 2 + 1 = 3.
        val udtCount = childByName(importRoot, "_types_")?.children?.map {
            countTags(false, it)
        }?.fold(TagCount.Empty) { a, b -> a + b } ?: TagCount.Empty

        return SessionInfo(key, tagCount.tags, udtCount.total)
    }

    /**
     * The early returns exit onlyUdts itself, so the first element decides: a UdtType gives true,
     * a Folder gives the result for its children, and any other type gives false.
     */
    private fun List<TagConfiguration>.onlyUdts(): Boolean = all {
        when (it.get(TagType)) {
            Folder -> return it.children.onlyUdts()
            UdtType -> return true
            else -> false
        }
    }

    private fun buildToTypesFolder(children: List<TagConfiguration>) =
        children.forEach { installChild(it) }

    // Figure out the path for the child, create necessary folders, and add the child
    private fun installChild(child: TagConfiguration) {
        val path = child.path

        var parent = importRoot
        // Each component but the last selects or creates a folder; the last one places the child.
        for (i in 0 until path.pathLength) {
            if (i != path.pathLength - 1) {
                parent = getOrCreateFolder(parent, path.getPathComponent(i))
            // We're at the child, put it in
            } else if (child.type == Folder) {
                // A folder import is merged into a same-named folder when one exists; only its
                // children are carried over, each after type inference.
                getOrCreateFolder(parent, path.lastPathComponent).apply {
                    child.children.map { it.validateTagType() }.forEach { addChild(it) }
                }
            } else parent.addChild(child.validateTagType())
        }
    }

    // Return child of parent with given name if it exists, otherwise create new Folder, add and return
    private fun getOrCreateFolder(parent: TagConfiguration, name: String): TagConfiguration =
        parent.children.firstOrNull { it.name == name } ?: run {
            val path = BasicTagPath(null, listOf(name))
            val newConfig = BasicTagConfiguration(path, BasicBoundPropertySet().apply {
                set(Name, name)
                set(TagType, Folder)
            }, true)
            parent.addChild(newConfig)
            newConfig
        }

    override fun getConfigForStaging(path: Any?): TagConfiguration = when (path) {
        is TagPath -> browse(path)
        else -> throw IllegalArgumentException(
            "FileImportSource expects TagPath for path type, was ${path!!.javaClass}."
        )
    }

    private fun browse(path: TagPath): TagConfiguration {
        var children: List<TagConfiguration> = importRoot.children
        var config: TagConfiguration? = null
        // An empty path yields a fresh wrapper config holding the root's children, not importRoot
        // itself.
        if (path.pathLength == 0) {
            return BasicTagConfiguration(path, null, true).apply {
                importRoot.children.forEach { addChild(it) }
            }
        }
        for (pathIndex in 0 until path.pathLength) {
            val path1 = path.getPathComponent(pathIndex)
            // Descends one level per component, stopping at the first component with no matching
            // child.
            config = children.firstOrNull { it.name == path1 } ?: break
            children = config!!.children
        }
        // Throws when the first component has no match, because config is then still null.
        return requireNotNull(config) { "No configuration for path: ${path.toStringPartial()}" }
    }

    /**
     * Running totals where tags counts folders, atomic tags and instances, and udts counts UDT
     * type definitions.
     */
    data class TagCount(val tags: Long, val udts: Long) {
        val total = tags + udts
        operator fun plus(count: TagCount) = TagCount(tags + count.tags, udts + count.udts)
        operator fun minus(count: TagCount) = TagCount(tags - count.tags, udts - count.udts)
        companion object {
            val Empty = TagCount(0, 0)
        }
    }

    companion object {
        /**
         * Public entry starts with initial set to true, so the root passed in is not counted as a
         * folder.
         */
        fun countTags(
            root: TagConfiguration,
            includeFolders: Boolean = true
        ): TagCount = countTags(true, root, includeFolders)

        private fun countTags(
            initial: Boolean,
            root: TagConfiguration,
            includeFolders: Boolean = true
        ): TagCount =
            when (root.type) {
                Folder -> {
                    val isTypesFolder = root.name == "_types_"
                    // The first folder we encounter in this recursive path is the folder we chose to import; neither
                    // it nor the _types_ system folder counts as a folder itself
                    val folder = if (includeFolders && !initial && !isTypesFolder) TagCount(1, 0) else TagCount.Empty

                    root.children.map {
                        countTags(false, it, includeFolders)
                    }.fold(TagCount.Empty) { a, b -> a + b } + folder
                }
                // A UDT type counts as one UDT, and its members are not visited.
                UdtType -> TagCount(0, 1)
                else -> TagCount(1, 0)
            }
    }
}
