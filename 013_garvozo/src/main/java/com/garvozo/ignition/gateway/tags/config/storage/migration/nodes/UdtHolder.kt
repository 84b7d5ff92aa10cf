package com.garvozo.ignition.gateway.tags.config.storage.migration.nodes

import com.garvozo.ignition.common.StringPath
import com.garvozo.ignition.common.config.BasicBoundPropertySet
import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.tags.NodeId
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition
import com.garvozo.ignition.gateway.tags.config.UdtConfigDefinition
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagConfigMigration
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagDefinitionConfigGenerator.Context

/**
 * Holds the legacy definition(s) of one UDT, a UDT type or a top level UDT instance, keyed by its
 * lowercased path, and builds its migrated configuration.
 *
 * A holder may exist without a definition when only references to its type were seen. The members
 * a UDT inherits from its parent type, and those of its UDT instance members, are taken from the
 * holders of those types, which the dependency tree builds first; a member definition of this UDT
 * whose id matches an inherited member overrides it.
 */
internal class UdtHolder(val typeId: String) {

    /**
     * parentType is the holder whose built members this definition inherits. It may be null.
     */
    private class Entry(val definition: UdtConfigDefinition, val parentType: UdtHolder?)

    /**
     * In the order added. buildConfig builds from the last entry only.
     */
    private val entries = mutableListOf<Entry>()

    /** The members of this UDT once it is built, inherited ones included. */
    private var memberNodes: List<MemberNode>? = null

    /** How often this holder was reached from one of its processed dependencies. */
    private var processCount = 0

    /** The path this holder is keyed by. */
    val path: String
        get() = typeId

    /** The folder of each definition held, in the order the definitions were added. */
    val folderIds: List<NodeId?>
        get() = entries.map { it.definition.folder }

    fun addDefinition(definition: UdtConfigDefinition, parentType: UdtHolder?) {
        entries.add(Entry(definition, parentType))
    }

    fun definitions(): List<UdtConfigDefinition> = entries.map { it.definition }

    /**
     * Called once each time one of this holder's dependencies has been processed; true once all
     * [dependencyCount] dependencies have been.
     */
    fun canProcess(dependencyCount: Int): Boolean {
        // The count is never reset, so this returns true only on the call whose number equals
        // dependencyCount. With 2 dependencies the first call gives false, the second true, and
        // any third false.
        processCount++
        return processCount == dependencyCount
    }

    /**
     * Builds the configuration of this UDT, with its members as children. Returns null when the
     * holder has no definition. Of several definitions under the same path the last one is built
     * and the others are reported as duplicates.
     */
    fun buildConfig(rootContext: Context, typeIdToNode: Map<String, UdtHolder>): TagConfiguration? {
        // With no definition, memberNodes stays null, and UDTs depending on this holder report
        // MissingUdtType.
        val entry = entries.lastOrNull() ?: return null
        val definition = entry.definition
        val holderPath = StringPath.parse(typeId)

        // Duplicates are reported, but the last definition is still built.
        if (entries.size > 1) {
            rootContext.onError(TagConfigMigration.Error.Duplicate(holderPath, definition, definitions()))
        }

        // A nameless definition returns before memberNodes is set, so its dependants also see the
        // type as missing.
        val name = definition.config.get(WellKnownTagProps.Name) ?: return null
        val rootId = definition.id
        val nodes = LinkedHashMap<NodeId, MemberNode>()

        // Members inherited from the parent type come first, renamed under this UDT's id.
        val typeId = definition.config.get(WellKnownTagProps.TypeId)?.takeIf(String::isNotEmpty)
        if (typeId != null) {
            // Null when the parent holder has not been built or failed to build.
            val inherited = entry.parentType?.memberNodes
            if (inherited == null) {
                rootContext.onError(TagConfigMigration.Error.MissingUdtType(typeId, holderPath.toString(), rootId))
            } else {
                inherit(inherited, rootId, nodes)
            }
            // TypeId is rewritten without the types folder even when the parent was missing.
            definition.config.set(WellKnownTagProps.TypeId, cleanTypeId(typeId))
        }

        // Direct members are applied first, so that the instance members among them can bring in
        // the members of their types before the overrides of those are applied.
        val (direct, deeper) = definition.members.partition { !it.id.isInherited }
        // A direct member whose id matches an inherited one overrides it. Any other direct member
        // becomes a new node.
        direct.forEach { applyMember(nodes, it) }

        // A snapshot is taken because expandInstance adds to nodes. Iterating the map itself would
        // throw ConcurrentModificationException. Inherited instances arrive with their members
        // already in the parent's list.
        nodes.values.toList()
            .filter { !it.inherited && it.tagType == TagObjectType.UdtInstance }
            .forEach { expandInstance(rootContext, holderPath, it, typeIdToNode, nodes) }

        // Deeper overrides need the expanded instance members, so they run after expansion. The
        // error falls back to rootId as the folder when the member has none.
        deeper.forEach { member ->
            val node = nodes[member.id]
            if (node != null) {
                node.applyDefinition(member)
            } else {
                rootContext.onError(
                    TagConfigMigration.Error.OverrideMissingParentConfig(member.id, member.folder ?: rootId, holderPath),
                )
            }
        }

        // Set before output, so dependants inherit every member, including ones whose config fails
        // below.
        memberNodes = nodes.values.toList()

        val root = BasicTagConfiguration(BasicTagPath("", listOf(name)), definition.config, false)
        // Caches configs by node id, so a folder shared by many members is created and added once.
        val configs = HashMap<NodeId, TagConfiguration>()
        nodes.values
            .filter { it.includeInOutput }
            .forEach { memberConfig(rootContext, holderPath, it, root, rootId, nodes, configs) }

        return root
    }

    private fun inherit(inherited: List<MemberNode>, newRoot: NodeId, nodes: MutableMap<NodeId, MemberNode>) {
        inherited.forEach { member ->
            val node = member.createdInherited(newRoot)
            // The first node for an id is kept, and later definitions change it through
            // applyDefinition.
            nodes.putIfAbsent(node.id, node)
        }
    }

    private fun applyMember(nodes: MutableMap<NodeId, MemberNode>, member: TagConfigDefinition) {
        val node = nodes[member.id]
        if (node != null) {
            node.applyDefinition(member)
        } else {
            nodes[member.id] = MemberNode.forDefinition(member)
        }
    }

    /**
     * Adds the members of an instance member's type beneath it.
     */
    private fun expandInstance(
        rootContext: Context,
        holderPath: StringPath,
        instance: MemberNode,
        typeIdToNode: Map<String, UdtHolder>,
        nodes: MutableMap<NodeId, MemberNode>,
    ) {
        // An instance member without a type id is left unexpanded and is not reported.
        val instanceType = instance.localConfig?.get(WellKnownTagProps.TypeId)?.takeIf(String::isNotEmpty) ?: return
        // A clean type id of "Pumps/Motor" is looked up as "_types_/pumps/motor".
        val typeMembers = typeIdToNode[typeKey(instanceType)]?.memberNodes
        if (typeMembers == null) {
            rootContext.onError(TagConfigMigration.Error.MissingUdtType(instanceType, holderPath.toString(), instance.id))
            return
        }
        inherit(typeMembers, instance.id, nodes)
    }

    /**
     * Creates the configuration of a member below its folder, creating the folders it lies in
     * first. Inherited folders without overrides are written with their name and type only.
     */
    private fun memberConfig(
        rootContext: Context,
        holderPath: StringPath,
        node: MemberNode,
        root: TagConfiguration,
        rootId: NodeId,
        nodes: Map<NodeId, MemberNode>,
        configs: MutableMap<NodeId, TagConfiguration>,
    ): TagConfiguration? {
        // Memoized: the recursion below builds each folder before its children, and only once.
        configs[node.id]?.let { return it }

        val folderId = node.folderId
        // A member with no folder, or in this UDT's own folder, sits directly under the root.
        val parent = if (folderId == null || folderId == rootId) {
            root
        } else {
            val folderNode = nodes[folderId]
            if (folderNode == null) {
                rootContext.onError(TagConfigMigration.Error.OverrideMissingParentConfig(node.id, folderId, holderPath))
                // Without its folder node the member is dropped, along with anything below it.
                return null
            }
            memberConfig(rootContext, holderPath, folderNode, root, rootId, nodes, configs) ?: return null
        }

        val name = node.name
        // Only nodes with a local config are reported. A nameless inherited node is dropped
        // silently.
        if (name == null) {
            node.localConfig?.let { config ->
                rootContext.onError(
                    TagConfigMigration.Error.BadDefinition(TagConfigDefinition(node.id, node.folderId, config, 0), "Missing name."),
                )
            }
            return null
        }

        // Name and TagType are filled in only when absent, so local values win.
        val config: BoundPropertySet = node.localConfig ?: BasicBoundPropertySet()
        if (!config.contains(WellKnownTagProps.Name)) {
            config.set(WellKnownTagProps.Name, name)
        }
        if (!config.contains(WellKnownTagProps.TagType)) {
            config.set(WellKnownTagProps.TagType, node.tagType)
        }
        // The error path is the holder path plus the member name, without its folders.
        removeReservedProperties(rootContext, holderPath.getChildPath(name), node, config)
        // A default value is injected only for atomic memory tags that carry a value.
        if (config.contains(WellKnownTagProps.Value) && node.tagType == TagObjectType.AtomicTag &&
            node.valueSource == "memory"
        ) {
            TagConfigMigration.injectDefaultValue(config)
        }

        val memberConfig = BasicTagConfiguration(BasicTagPath("", listOf(name)), config, false)
        parent.addChild(memberConfig)
        configs[node.id] = memberConfig
        return memberConfig
    }

    private fun removeReservedProperties(
        rootContext: Context,
        path: StringPath,
        node: MemberNode,
        config: BoundPropertySet,
    ) {
        // Each reserved property is reported and then removed, so it never reaches the output.
        listOf(rootContext.valuePersistenceReservedProp, rootContext.defaultValueReservedProp).forEach { property ->
            if (config.contains(property)) {
                rootContext.onError(
                    TagConfigMigration.Error.BadProperty(
                        path,
                        property.name,
                        (config.get(property) ?: "").toString(),
                        node.id,
                        "Reserved",
                    ),
                )
                config.remove(property)
            }
        }
    }

    override fun toString(): String = "UdtHolder(typeId=$typeId, definitions=${entries.size})"

    private companion object {
        /**
         * The key a type id is held under: its path below the `_types_` folder, lowercased.
         */
        fun typeKey(typeId: String): String =
            StringPath.parse("_types_/" + cleanTypeId(typeId)).toString().lowercase()

        /**
         * The type id as a path without the types folder, or the raw type id when it can't be
         * parsed.
         */
        fun cleanTypeId(typeId: String): String = try {
            // Parse failures fall back to the raw type id, so a bad id still gets a key.
            TagConstants.makeNonTypePath(TagPathParser.parse(typeId)).toStringPartial()
        } catch (ignored: Exception) {
            typeId
        }
    }
}
