/*
 * Shows one column of a dataset value as a browsable node whose children are one array-value node
 * per row. Each time children are browsed, the column is looked up again by name. Each row node
 * points back to the owning tag node, which is cast to both ValueNode and BrowseTreeNode, so that
 * node must implement both. The column node has an empty tooltip, offers no new object types,
 * grants no edit rights and always says it may have children.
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
    val parentNode: TagTreeNode,
    nodeInfo: NodeBrowseInfo,
    val colName: String,
    val data: Dataset
) : AbstractBrowseNode(nodeInfo) {
    override fun getName(): String {
        return colName
    }

    override fun toString(): String {
        return colName
    }

    override fun getTooltipText(): String {
        return ""
    }

    override fun getAllowsChildren(): Boolean {
        return true
    }

    /**
     * For a dataset with rowCount 3, the map builds nodes for rows 0, 1 and 2 at the looked-up
     * column index. A rowCount of 0 gives an empty list.
     */
    protected override fun executeChildrenBrowse(): List<BrowseTreeNode>? {
        val c: Int = data.getColumnIndex(colName)
        // one child node per row of this column
        return (0 until data.rowCount).map { r ->
            ArrayValueTreeNode(
                parentNode as ValueNode, parentNode as BrowseTreeNode, r,
                c, data.getColumnType(c), true
            )
        }
    }

    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor>? {
        return BrowseTreeNode.NO_TYPES
    }

    override fun getEditRights(): EditRights? {
        return EditRights.noRights()
    }

    /**
     * The parent is always the tag node passed to the constructor.
     */
    override fun getParent(): BrowseTreeNode {
        return parentNode
    }
}
