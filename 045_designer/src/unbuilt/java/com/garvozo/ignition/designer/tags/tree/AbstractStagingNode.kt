/*
 * A staged tag node that builds its children locally instead of browsing a provider. Each child is
 * made from browse info according to its object type. Children are added and removed directly, and
 * the shared tree model is told of each insert and removal. Two structures are kept in step:
 * nodeList holds display order, and nodeMap maps each lowercased name to an index and node
 * wrapper. addChildNode creates both structures on first use, while removeChildren and
 * onChildRenamed use them as they stand.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode.NodeWrapper
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ErrorNode
import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.EditRights
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.tree.node.AbstractTagTreeNode
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * A tag tree node for staged data whose children are [ImmutableFolderNode]s and [ImmutableNode]s.
 *
 * @param parent A reference to the containing [BrowseTreeNode]
 */
internal open class AbstractStagingNode(info: NodeBrowseInfo?, private val parent: BrowseTreeNode?) :
    AbstractTagTreeNode(info),
    InfoNode {

    override fun getParent(): BrowseTreeNode? = parent
    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor> = emptySet()
    /**
     * Edit rights come from the parent node, so they are null when there is no parent.
     */
    override fun getEditRights(): EditRights? = parent?.editRights
    override fun getTooltipText(): String {
        // Falls back to an empty tooltip when the info or its path is missing.
        return info?.fullPath?.toStringPartial() ?: ""
    }

    /**
     * Children are created as immutable nodes, or as an [ErrorNode] when the object type is unknown
     */
    override fun createChildNode(childInfo: NodeBrowseInfo?): BrowseTreeNode? {
        // A null childInfo and a null object type both produce an ErrorNode.
        return when (childInfo?.objectType) {
            null -> ErrorNode(this)
            TagObjectType.Folder -> ImmutableFolderNode(childInfo, this)
            else -> ImmutableNode(childInfo, this)
        }
    }

    open fun addChildNode(node: BrowseTreeNode) {
        initChildMapping()

        // The new node goes at the end; with three children its index is 3, and that index is used
        // for install, the map wrapper and the insert event.
        val index = nodeList.size
        node.install(treeModel, index)
        (nodeList as MutableList<BrowseTreeNode>).add(node)
        // Keys are lowercased so lookups ignore case; a later child whose name differs only in
        // case replaces the earlier map entry.
        nodeMap[node.name.toLowerCase()] = NodeWrapper(index, node)
        treeModel.nodesWereInserted(this, intArrayOf(index))
    }

    private fun initChildMapping() {
        childStatus = AbstractBrowseNode.LoadingStatus.LOADED
        if (nodeList == null) {
            nodeList = ArrayList()
        }
        if (nodeMap == null) {
            nodeMap = LinkedHashMap()
        }
    }

    open fun removeChildren(nodes: List<BrowseTreeNode>) {
        val indices = nodes.map(::getIndex).toIntArray() // Needs to be done before removal because getIndex looks at list
        nodes.forEach {
            it.uninstall()
            (nodeList as MutableList<BrowseTreeNode>).remove(it)
            nodeMap.remove(it.name.toLowerCase())
        }
        treeModel.nodesWereRemoved(this, indices, nodes.toTypedArray())

        // Make sure nodeList and nodeMaps are in sync
        nodeList.forEachIndexed { index, node ->
            node.install(treeModel, index)
            nodeMap[node.name.toLowerCase()] = NodeWrapper(index, node)
        }
    }

    open fun onChildRenamed(oldName: String, newName: String) {
        // The same wrapper moves to the new key, keeping its index and node.
        val wrapper = nodeMap.remove(oldName.toLowerCase())
        nodeMap[newName.toLowerCase()] = wrapper
    }
}
