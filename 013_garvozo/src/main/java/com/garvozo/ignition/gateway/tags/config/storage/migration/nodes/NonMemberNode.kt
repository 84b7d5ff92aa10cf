/*
 * Turns a tree of migrated tag definitions into folder and tag-group output events. Nodes are
 * linked with addChild. Calling output on a node stores its context, then groups the node's
 * children by trimmed, lower-cased name into folders and atomic tags. Folders are written first,
 * and each one is output recursively with a child context. All atomic tags then go out as one
 * group event. Problems are reported through the context's onError rather than thrown, except for
 * tag types that have no case of their own.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration.nodes

import com.garvozo.ignition.common.StringPath
import com.garvozo.ignition.common.config.BasicBoundPropertySet
import com.garvozo.ignition.common.config.BasicProperty
import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.tags.NodeId
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.Name
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.TagType
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.Value
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.ValueSource
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagConfigMigration
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagConfigOutput
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagDefinitionConfigGenerator.Companion.name
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagDefinitionConfigGenerator.Context

/**
 * A node of the migrated tag tree whose children are written out as folders and atomic tags.
 */
internal class NonMemberNode(val id: NodeId) {
    /**
     * Order matters: among folders with the same name the first is kept, and among atomic tags
     * with the same name the last is written.
     */
    private val children = mutableListOf<NonMemberNode>()
    private var context: Context? = null
    /**
     * Set only when this node is passed to another node's addChild.
     */
    var haveParent = false
        private set
    /**
     * A child with no definition is reported as MissingDefinition and skipped with its whole
     * subtree.
     */
    var definition: TagConfigDefinition? = null

    /**
     * Falls back to Unknown when there is no definition, which addChildToMap reports as a bad
     * definition.
     */
    private val type
        get() = definition?.type ?: TagObjectType.Unknown

    val path: StringPath?
        get() = context?.path

    /**
     * True once output has stored a context, which is also what gives path a value.
     */
    fun outputted() = context != null

    fun addChild(subNode: NonMemberNode) {
        children.add(subNode)
        subNode.haveParent = true
    }

    /**
     * Collects definitions depth-first from all descendants, not including this node's own
     * definition. Nodes without a definition add nothing, but their children are still visited.
     */
    fun allChildren(): List<TagConfigDefinition> {
        return flattenDefinitions(children)
    }

    /**
     * The context is stored before the children are processed, so path is already set when
     * TrimmedName errors are built.
     */
    fun output(context: Context) {
        this.context = context

        // Keys are lower-cased names, so "Pump" and "pump " both go under "pump". The pair keeps
        // the first spelling seen, "Pump", along with the entries in child order.
        val atomicTags = mutableMapOf<String, Pair<String, MutableList<TagConfigDefinition>>>()
        val foldersToSave = mutableMapOf<String, Pair<String, MutableList<NonMemberNode>>>()

        children.forEach { child ->
            addChildToMap(context, child, atomicTags, foldersToSave)
        }

        // Folders are written before the tag group for this path.
        outputFolders(context, foldersToSave)
        outputTags(context, atomicTags)
    }

    private fun addChildToMap(
        context: Context,
        child: NonMemberNode,
        atomicTags: MutableMap<String, Pair<String, MutableList<TagConfigDefinition>>>,
        folders: MutableMap<String, Pair<String, MutableList<NonMemberNode>>>,
    ) {
        val definition = child.definition
        if (definition == null) {
            // The error lists the flattened definitions under the skipped child.
            context.onError(TagConfigMigration.Error.MissingDefinition(child.id, id, context.path, flattenDefinitions(child.children)))
            return
        }

        // Leading and trailing whitespace is trimmed from names
        val name = definition.name?.trim()
        if (name == null) {
            context.onError(TagConfigMigration.Error.BadDefinition(definition, "Missing name."))
            return
        }

        val nameLowerCase = name.lowercase()
        when (child.type) {
            TagObjectType.Folder -> {
                // Only folders report a trimmed name. Atomic tags are grouped by the trimmed name
                // without an error.
                if (name != definition.name) {
                    // path here is this parent node's path, not the child's.
                    context.onError(TagConfigMigration.Error.TrimmedName(path?.toString() ?: "", definition.name ?: "", name))
                }
                val (_, list) = folders.computeIfAbsent(nameLowerCase) { name to mutableListOf() }
                list.add(child)
            }
            TagObjectType.AtomicTag -> {
                val (_, list) = atomicTags.computeIfAbsent(nameLowerCase) { name to mutableListOf() }
                list.add(definition)
            }
            TagObjectType.Unknown -> {
                context.onError(TagConfigMigration.Error.BadDefinition(definition, "Unexpected tag type: ${child.type}"))
                return
            }
            else -> error("Unexpected tag type: ${child.type}")
        }
    }

    private fun flattenDefinitions(nodes: List<NonMemberNode>): List<TagConfigDefinition> {
        val definitions = mutableListOf<TagConfigDefinition>()
        fun doFlatten(nodes: List<NonMemberNode>, definitions: MutableList<TagConfigDefinition>) {
            nodes.forEach { node ->
                node.definition?.let { definitions += it }
                doFlatten(node.children, definitions)
            }
        }
        doFlatten(nodes, definitions)
        return definitions
    }

    private fun outputFolders(context: Context, foldersToSave: Map<String, Pair<String, List<NonMemberNode>>>) {
        if (foldersToSave.isEmpty()) return

        foldersToSave.forEach { (_, nameAndFolders) ->
            val (name, folders) = nameAndFolders
            // The first folder in child order supplies the written config.
            val folder = folders.first()
            // The child path uses the first spelling seen for the lower-cased key.
            val folderContext = context.copy(context.path.getChildPath(name))

            writeFolder(folderContext, folder)

            val node = if (folders.size == 1) {
                folder
            } else {
                // Multiple elements. We should yell at the user for the duplicates, but still assemble the list.
                context.onError(TagConfigMigration.Error.Duplicate(folderContext.path, folder.definition, folders.mapNotNull { it.definition }))

                // Children of the other same-named folders are moved under the first one. For
                // example, two "A" folders holding x and y become one "A" holding both. The extra
                // folders' own definitions are not written.
                folders.filter { it != folder }.flatMap { it.children }.forEach(folder::addChild)
                folder
            }
            // Recursion: this folder's children are grouped and written under folderContext.
            node.output(folderContext)
        }
    }

    private fun writeFolder(context: Context, folder: NonMemberNode?) {
        val path = context.path
        // A folder at the "_types_" path gets no folder event, but output still recurses into its
        // children.
        if (TypesPath == path) {
            return
        }
        // When a definition exists, its own property set is changed in place. Name is overwritten
        // with the path's last component, which is the first-seen trimmed spelling.
        val config = folder?.definition?.config ?: BasicBoundPropertySet()
        config[Name] = path.lastPathComponent
        config[TagType] = TagObjectType.Folder

        val parts = path.parts
        // The tag path has an empty first argument and the folder path's parts.
        val tagPath = BasicTagPath("", parts.toList())

        context.output.write(
            TagConfigOutput.Event.Folder(
                path,
                BasicTagConfiguration(tagPath, config, true),
            ),
        )
    }

    private fun outputTags(context: Context, atomicTags: Map<String, Pair<String, MutableList<TagConfigDefinition>>>) {
        if (atomicTags.isEmpty()) return

        // Each duplicated name is reported, with the last definition given as the one kept.
        atomicTags.values.filter { (_, list) -> list.size > 1 }.forEach { (name, list) ->
            val tagPath = context.path.getChildPath(name)
            context.onError(TagConfigMigration.Error.Duplicate(tagPath, list.last(), list))
        }

        // Whichever definition comes last is written.
        val models = atomicTags.values.map { (_, list) ->
            toConfigModel(context, list.last())
        }
        // One event carries every atomic tag directly under this path. It is never sent empty
        // because of the early return above.
        context.output.write(TagConfigOutput.Event.TagConfigGroup(context.path, false, models))
    }

    private fun toConfigModel(context: Context, definition: TagConfigDefinition): TagConfiguration {
        checkForReservedPropertyNames(context, definition)
        // The tag path uses the definition's name as stored, not the trimmed key.
        val tagPath = BasicTagPath("", listOf(definition.name))
        return BasicTagConfiguration(
            tagPath,
            definition.config.maybeWithDefaultValue(),
            false,
        )
    }

    private fun BoundPropertySet.maybeWithDefaultValue(): BoundPropertySet {
        if (shouldInjectValue(this)) {
            TagConfigMigration.injectDefaultValue(this)
        }
        return this
    }

    private fun shouldInjectValue(config: BoundPropertySet): Boolean {
        // A default value is injected only for memory-sourced atomic tags that already hold a
        // Value.
        return config.contains(Value) && config.getOrDefault(TagType) == TagObjectType.AtomicTag &&
                config.getOrDefault(ValueSource) == "memory"
    }

    /** Reports an error for each reserved property present in the config, and removes it from the config */
    private fun checkForReservedPropertyNames(context: Context, tagConfig: TagConfigDefinition) {
        // Both reserved properties come from the context and are removed before the config is used
        // for the output model.
        checkAndRemoveReservedProperty(context, tagConfig, context.valuePersistenceReservedProp)
        checkAndRemoveReservedProperty(context, tagConfig, context.defaultValueReservedProp)
    }

    private fun checkAndRemoveReservedProperty(
        context: Context,
        tagConfig: TagConfigDefinition,
        property: BasicProperty<Any>,
    ) {
        if (tagConfig.config.contains(property)) {
            // A missing name extends the path with an empty string.
            val tagPath = StringPath.extend(context.path, tagConfig.name ?: "")
            context.onError(
                TagConfigMigration.Error.BadProperty(
                    tagPath,
                    property.name,
                    (tagConfig.config.get(property) ?: "").toString(),
                    tagConfig.id,
                    "Reserved",
                ),
            )
            // The property is removed from the definition's own config, so later readers of this
            // definition no longer see it.
            tagConfig.config.remove(property)
        }
    }

    override fun toString(): String {
        return "NonMemberNode(id=$id, path=$path, children=${children.size})"
    }

    private companion object {
        val TypesPath = StringPath.parse("_types_")
    }
}
