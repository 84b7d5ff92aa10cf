/*
 * Shows one named column of a Dataset as a read-only tree node under a tag node. Expanding it
 * yields one array-value child per row of that column. It grants no edit rights and offers no new
 * object types, and its parent is the node passed in at construction.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ValueNode
import com.garvozo.ignition.client.tags.tree.node.values.ArrayValueTreeNode
import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.EditRights
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor

class DatasetColumnTreeNode(
    val treeParent: TagTreeNode, nodeInfo: NodeBrowseInfo, val colName: String, val data: Dataset
) : AbstractBrowseNode(nodeInfo) {
    override fun executeChildrenBrowse(): List<BrowseTreeNode>? {
        // The column index is resolved by name once, and that index and its column type are shared
        // by every row child.
        val c = data.getColumnIndex(colName)
        // A dataset with zero rows yields an empty list. For three rows, the children get row
        // indexes 0, 1 and 2.
        return (0 until data.rowCount).map {
            // treeParent must also be a ValueNode, or this cast throws ClassCastException when the
            // column is expanded.
            ArrayValueTreeNode(treeParent as ValueNode, treeParent, it, c, data.getColumnType(c), true)
        }
    }

    override fun getName(): String {
        return colName
    }

    override fun toString(): String {
        return colName
    }

    override fun getTooltipText(): String {
        return ""
    }

    /**
     * Always reports that children are allowed, whatever the row count, so the node shows as
     * expandable before any browse.
     */
    override fun getAllowsChildren(): Boolean {
        return true
    }

    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor>? {
        return BrowseTreeNode.NO_TYPES
    }

    override fun getEditRights(): EditRights? {
        return EditRights.noRights()
    }

    override fun getParent(): BrowseTreeNode {
        return treeParent
    }
}
