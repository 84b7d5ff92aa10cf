package com.garvozo.ignition.designer.tags.udthierarchy

import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.TagConfigurationModel
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.suspend
import com.garvozo.ignition.designer.tags.udthierarchy.node.UdtTreeNode
import com.garvozo.ignition.designer.tags.udthierarchy.node.loader.UdtTreeNodeLoader
import java.util.concurrent.TimeUnit
import javax.swing.tree.TreeNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * State of the UDT hierarchy dialog opened for [startPath], a UDT definition or instance: the
 * hierarchy of definitions it belongs to, the node selected in it, and what the selected node
 * overrides.
 */
class UdtHierarchyDialogVM(
    private val context: DesignerContext,
    val startPath: TagPath,
) {
    /**
     * A selection in the hierarchy tree; [current] is null when nothing is selected.
     */
    data class UdtSelection(val current: TreeNode?)

    /**
     * The loaded hierarchy: [root] is the top definition, and [chain] holds the definition paths
     * from the root down to the definition of [startPath], which the dialog expands.
     */
    internal class Hierarchy(val root: UdtTreeNode, val chain: List<TagPath>)

    /**
     * reload() never suspends: one reload asked for while a load is still running waits in the
     * buffer, and further ones are dropped until it is taken. With no collector the request is
     * lost.
     */
    private val reloads = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Starts with nothing selected, so collectors get an empty selection before the first
     * select().
     */
    private val _selection = MutableStateFlow(UdtSelection(null))
    val selection: StateFlow<UdtSelection> = _selection.asStateFlow()

    /**
     * Built once when collected and again on every [reload].
     */
    internal val udtHierarchyRoot: Flow<Result<Hierarchy>> = reloads
        .onStart(InitialLoadTrigger())
        .map { runCatching { loadHierarchy() } }

    val selectedInfo: Flow<NodeBrowseInfo?> = SelectedInfoFlow(selection)

    val overrides: Flow<Result<UdtOverrideConfigController>> =
        OverridesFlow(selectedInfo, this)

    val selectedPath: Flow<String> = SelectedPathFlow(selection, this)

    fun select(node: TreeNode?) {
        _selection.value = UdtSelection(node)
    }

    fun reload() {
        reloads.tryEmit(Unit)
    }

    /**
     * Empty when nothing is selected or the selected node carries no browse info.
     */
    fun buildSelectedPath(selection: UdtSelection): String =
        (selection.current as? InfoNode)?.info?.fullPath?.toStringFull() ?: ""

    /**
     * The overrides of the selected definition or instance; fails when its configuration can't be
     * read, and is empty when nothing is selected.
     */
    suspend fun buildOverriddenProperties(info: NodeBrowseInfo?): Result<UdtOverrideConfigController> =
        runCatching {
            // With nothing selected the result is an empty list under startPath rather than a
            // failure.
            if (info == null) {
                UdtOverrideConfigController(startPath, emptyList())
            } else {
                val config = readConfig(info.fullPath)
                    ?: throw IllegalStateException("No configuration found for ${info.fullPath}")
                UdtOverrideConfigController.create(info.fullPath, config)
            }
        }

    /**
     * The definition that [path] inherits from: the type of an instance, or the parent of a
     * definition. Null for a definition that extends no other.
     */
    suspend fun inheritedPath(path: TagPath): TagPath? {
        val typeId = readConfig(path)?.get(WellKnownTagProps.TypeId)
        // A missing or blank TypeId means no parent definition. Example: TypeId "Motors/Pump"
        // gives [_types_, Motors, Pump] in the same source.
        return if (typeId.isNullOrBlank()) null else typePath(path.source, typeId)
    }

    private suspend fun loadHierarchy(): Hierarchy {
        val startConfig = readConfig(startPath)
            ?: throw IllegalStateException("No configuration found for $startPath")

        // The definition the dialog centers on: the start path itself, or the type of an instance.
        val definition = if (startConfig.get(WellKnownTagProps.TagType) == TagObjectType.UdtInstance) {
            inheritedPath(startPath) ?: throw IllegalStateException("$startPath has no UDT definition")
        } else {
            startPath
        }

        // Walks up the parent definitions; a repeated path stops the walk instead of looping.
        val chain = mutableListOf(definition)
        // The chain always holds at least the definition itself.
        var parent = inheritedPath(definition)
        // If a definition turns up a second time, the walk stops, and the chain keeps each path
        // once.
        while (parent != null && parent !in chain) {
            // Parents go in at the front, so the chain runs from the top definition down to the
            // one the dialog centers on.
            chain.add(0, parent)
            parent = inheritedPath(parent)
        }

        val top = chain.first()
        // The root is described here rather than browsed. hasChildren(true) makes it expandable
        // before its children are loaded.
        val description = NodeDescription.newBuilder()
            .name(top.itemName)
            .objectType(TagObjectType.UdtType)
            .hasChildren(true)
            .build()
        val root = UdtTreeNode(null, NodeBrowseInfo(top, description), UdtTreeNodeLoader(context.tagManager))
        return Hierarchy(root, chain)
    }

    /**
     * Waits up to 60 seconds per read. Null when no configuration comes back for the path.
     */
    private suspend fun readConfig(path: TagPath): TagConfigurationModel? =
        context.tagManager
            .getTagConfigsAsync(listOf(path), false, false)
            .suspend(60, TimeUnit.SECONDS)
            .firstOrNull()

    private fun typePath(source: String, typeId: String): TagPath =
        BasicTagPath(source, listOf("_types_") + typeId.split('/').filter { it.isNotEmpty() })
}
