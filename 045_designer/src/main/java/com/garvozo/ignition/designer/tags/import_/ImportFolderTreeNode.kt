/*
 * A lazily loaded Swing tree node that lists browse results from the tag creator session for the
 * import tree. loadChildren browses the session at this node's path, applies the filter, sorts by
 * object-type rank and then by name, and wraps each result as a child node that shares the same
 * session and tree model. Loading and error placeholders come from the two nested node classes,
 * and selectability is decided by walking up the parent chain.
 */
package com.garvozo.ignition.designer.tags.import_

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.client.util.gui.tree.AbstractAsynchronousTreeNode
import com.garvozo.ignition.client.util.gui.tree.DefaultErrorNode
import com.garvozo.ignition.client.util.gui.tree.DefaultLoadingNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.jidesoft.comparator.AlphanumComparator

import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

import kotlinx.coroutines.runBlocking

class ImportFolderTreeNode(
    val session: TagCreatorSession,
    treeModel: DefaultTreeModel,
    parent: TreeNode?,
    private val browseFilter: (NodeDescription) -> Boolean,
    private val browseInfo: NodeBrowseInfo,
) : AbstractAsynchronousTreeNode<TreeNode>(treeModel, parent),
    InfoNode {

    override fun getInfo(): NodeBrowseInfo = browseInfo

    private val alphaComp = AlphanumComparator(false)

    override fun newLoadingNode(): TreeNode {
        return LoadingNode(this)
    }

    override fun newErrorNode(ex: Throwable?): TreeNode {
        // This fallback text is used when the exception is null or has no localized message.
        return ErrorNode(this, ex?.localizedMessage ?: "Error loading node.")
    }

    override fun loadChildren(): MutableList<TreeNode> {
        // runBlocking holds the calling thread until the browse finishes. Null results give an
        // empty child list rather than null.
        return runBlocking {
            session
                .browse(info.fullPath, false)
                .results
                ?.filter(browseFilter)
                ?.sortedWith(::sort)
                ?.map(::toTreeNode)
                ?.toMutableList()
        } ?: mutableListOf()
    }

    private fun toTreeNode(desc: NodeDescription): TreeNode {
        val info = NodeBrowseInfo.create(this.info.fullPath, desc)
        // Children accept every description; only this node's own browseFilter applies at its
        // level.
        return ImportFolderTreeNode(session, treeModel, this, { true }, info)
    }

    /**
     * Null descriptions sort after non-null ones, and equal descriptions, including two nulls,
     * compare as 0.
     */
    private fun sort(n0: NodeDescription?, n1: NodeDescription?): Int {
        return if (n0 == n1) {
            0
        } else if (n0 == null) {
            1
        } else if (n1 == null) {
            -1
        } else {
            val rank0 = AbstractBrowseNode.getRank(n0.objectType)
            val rank1 = AbstractBrowseNode.getRank(n1.objectType)
            if (rank0 == rank1) {
                // For items of the same rank the alphanumeric comparator orders names in natural
                // order, so "Tag2" comes before "Tag10".
                alphaComp.compare(n0.name, n1.name)
            } else {
                // A different rank decides the order on its own, and the lower rank comes first
                // whatever the names are.
                rank0.compareTo(rank1)
            }
        }
    }

    override fun getTagType(): TagObjectType = info.objectType

    override fun isLeaf(): Boolean {
        // Leaf status comes from the browse info's hasChildren flag, not from the children that
        // have been loaded.
        return !info.hasChildren()
    }

    class LoadingNode(parent: ImportFolderTreeNode) : DefaultLoadingNode<TreeNode>(parent)

    class ErrorNode(parent: ImportFolderTreeNode, text: String) : DefaultErrorNode<ImportFolderTreeNode>(parent, text)

    override fun toString(): String {
        return info.name
    }

    /**
     * A node is selectable only if no ImportFolderTreeNode ancestor is of UDT type. A node whose
     * parent is not an import node is always selectable. For example, every node anywhere below a
     * UdtType node returns false.
     */
    fun isSelectable(): Boolean {
        val parentImport = parent as? ImportFolderTreeNode
            ?: return true

        return parentImport.isSelectable() && parentImport.tagType != TagObjectType.UdtType
    }
}
