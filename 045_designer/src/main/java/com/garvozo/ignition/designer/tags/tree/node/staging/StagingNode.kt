/*
 * Models one node of the tag creator's staging tree, deriving its disabled, error, warning and bar
 * state from the attribute set in its browse info. Children are kept by hand in a list sorted by
 * the tag comparator and in a map keyed by lowercased name, and both are rewritten with each
 * child's new index after every insert or removal before the tree model is notified. Installing a
 * node can add a counted watch on UDT changes, held by the parent's monitor or its own, and
 * uninstalling releases the parent's watch. Info refreshes browse the node's path again and can
 * walk up through staging parents.
 */
package com.garvozo.ignition.designer.tags.tree.node.staging

import com.garvozo.ignition.client.tags.tree.TagTreeModel
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode.LoadingStatus
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode.NodeWrapper
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.TagCreatorUtil.Attributes
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.EditRights
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.tree.node.AbstractTagTreeNode
import com.garvozo.ignition.designer.tags.tree.node.TagSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import java.util.Locale

abstract class StagingNode(
    internal val session: TagCreatorSession,
    info: NodeBrowseInfo?,
    tagSource: TagSource,
    private val parent: BrowseTreeNode?,
) : AbstractTagTreeNode(info, tagSource) {

    /**
     * Lazy, so no monitor exists until a watch is first added; children reach it through their
     * parent.
     */
    private val typeMonitor by lazy { UdtTypeMonitor() }

    val isStaged: Boolean get() = info.attributes.contains(Attributes.Staged)
    open val monitorTypes: Boolean = false
    /**
     * Set only when install added a watch, so uninstall releases one watch at most.
     */
    private var monitoringUdt = false

    open val showAsDisabled: Boolean
        get() = with(info.attributes) { contains(Attributes.Ignored) || contains(Attributes.IgnoredMember) }
    val error: String?
        get() = when {
            info.attributes.contains(Attributes.BadParentType) -> BundleUtil.i18n("Designer.Panels.TagCreator.Error.InvalidParentType")
            else -> null
        }
    /**
     * Ignored is checked before Overwritten, so a node carrying both shows only the Ignored
     * warning.
     */
    val warning: String?
        get() = when {
            info.attributes.contains(Attributes.Ignored) -> BundleUtil.i18n("Designer.Panels.TagCreator.Warning.Ignored")
            info.attributes.contains(Attributes.Overwritten) -> BundleUtil.i18n("Designer.Panels.TagCreator.Warning.Overwritten")
            else -> null
        }
    val errorBar: Boolean
        get() = info.attributes.contains(Attributes.ErrorBar)
    val warningBar: Boolean
        get() = info.attributes.contains(Attributes.WarningBar)

    override fun getParent(): BrowseTreeNode? {
        return parent
    }

    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor> {
        return emptySet()
    }

    override fun getAllowsChildren(): Boolean {
        // Atomic tags never take children, UDT types and instances only while staged, and other
        // types use the base rule.
        return when (info.objectType) {
            TagObjectType.AtomicTag -> false
            TagObjectType.UdtType, TagObjectType.UdtInstance -> isStaged
            else -> super.getAllowsChildren()
        }
    }

    override fun getEditRights(): EditRights? {
        // A node with no parent has no edit rights, so this returns null.
        return parent?.editRights
    }

    override fun getTooltipText(): String {
        // Info may be null here, which yields an empty tooltip.
        return info?.fullPath?.toStringPartial().orEmpty()
    }

    /**
     * With children A and C, adding B finds C at index 1, inserts B there and reinstalls C at
     * index 2.
     */
    open fun addChildNode(node: BrowseTreeNode) {
        initChildMapping()
        // insert before the first child that sorts after the new node, or at the end
        val nodeIndex = nodeList.indexOfFirst { AbstractBrowseNode.TAG_COMP.compare(it, node) > 0 }
            .let { if (it < 0) nodeList.size else it }

        node.install(treeModel, nodeIndex)
        @Suppress("UNCHECKED_CAST")
        (nodeList as MutableList<BrowseTreeNode>).add(nodeIndex, node)
        // Keys are lowercased names, so a child whose name differs only by case replaces the
        // earlier map entry.
        nodeMap[node.name.lowercase(Locale.getDefault())] = NodeWrapper(nodeIndex, node)

        // shift the indexes of the children after the new node
        for (i in nodeIndex + 1 until nodeList.size) {
            val n = nodeList[i]
            n.install(treeModel, i)
            nodeMap[n.name.lowercase(Locale.getDefault())] = NodeWrapper(i, n)
        }

        // Sent only after the list and the map agree, so listeners see consistent indexes.
        treeModel.nodesWereInserted(this, intArrayOf(nodeIndex))
    }

    private fun initChildMapping() {
        // Existing children are kept; the list and map are created only when missing.
        childStatus = LoadingStatus.LOADED
        if (nodeList == null) {
            nodeList = ArrayList()
        }
        if (nodeMap == null) {
            nodeMap = mutableMapOf()
        }
    }

    open fun removeChildren(nodes: List<BrowseTreeNode>) {
        // Indices are read before anything is removed, because the removal event must report the
        // original positions.
        val indices = nodes.map { getIndex(it) }.toIntArray()
        nodes.forEach {
            it.uninstall()
            nodeList.remove(it)
            nodeMap.remove(it.name.lowercase(Locale.getDefault()))
        }
        treeModel.nodesWereRemoved(this, indices, nodes.toTypedArray())

        // fix child indexes
        nodeList.forEachIndexed { i, n ->
            n.install(treeModel, i)
            nodeMap[n.name.lowercase(Locale.getDefault())] = NodeWrapper(i, n)
        }
    }

    override fun install(model: TagTreeModel, index: Int) {
        super.install(model, index)
        when {
            // At most one branch runs: a complex child of a staging node counts on its parent's
            // monitor, otherwise a node with an error bar counts on its own.
            parent is StagingNode && monitorTypes && info.objectType.isComplexTag -> {
                parent.typeMonitor.addWatch()
                monitoringUdt = true
            }
            monitorTypes && errorBar -> {
                typeMonitor.addWatch()
                monitoringUdt = true
            }
        }
    }

    override fun uninstall() {
        super.uninstall()
        // Releases only a watch taken on the parent's monitor.
        if (parent is StagingNode && monitoringUdt) {
            parent.typeMonitor.removeWatch()
            monitoringUdt = false
        }
    }

    suspend fun refreshInfo(refreshToRoot: Boolean, newName: String? = null) {
        // A new name browses the sibling path instead, so path a/b with name c browses a/c.
        val childPath = newName?.let { BasicTagPath.append(tagPath.parentPath, it) } ?: tagPath
        val pathInfo = tagSource.browse(this, childPath, true).firstOrNull()?.info
        // If the browse returns nothing, the old info stays and no change event fires.
        if (pathInfo != null) {
            info = pathInfo
            treeModel.nodeChanged(this)
        }

        if (refreshToRoot) {
            (parent as? StagingNode)?.refreshInfo(refreshToRoot = true)
        }
    }

    private inner class UdtTypeMonitor {
        /**
         * Number of active watches; the collector job is shared by all of them.
         */
        private var udtMonitors = 0

        private var udtJob: Job? = null

        fun addWatch() {
            udtMonitors++
            if (udtJob?.isActive != true) {
                udtJob = session.scope.launch {
                    session.udtChange.collect(UdtChangeCollector(this@StagingNode))
                }
            }
        }

        fun removeWatch() {
            // When the count drops to zero or below, the running job is cancelled and the calling
            // thread blocks until that task returns.
            if (--udtMonitors <= 0) {
                udtJob?.let {
                    if (it.isActive) {
                        runBlocking(block = CancelUdtWatchTask(it))
                    }
                }
            }
        }
    }
}
