package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo

/**
 * A node that represents a staged folder.
 *
 * Unlike the [ImmutableNode], this one tracks the children added to it and its child folders
 */
internal class ImmutableFolderNode(info: NodeBrowseInfo?, parent: BrowseTreeNode?) :
    AbstractStagingNode(info, parent) {
    /**
     * Tracks any children staged under this node so we can keep the [hasStagedChildren] property up to date
     */
    private val stagedChildren = mutableListOf<BrowseTreeNode>()

    /**
     * Whether or not this node has any staged children.
     *
     * This is true if this folder contains at least one staged child, or it contains a folder that also has this property set to true
     */
    var hasStagedChildren: Boolean = false
        get() = field || stagedChildren.isNotEmpty()

    override fun addChildNode(node: BrowseTreeNode) {
        // Only a change of the flag is passed up, so ancestors are not re-evaluated on every add.
        val old = hasStagedChildren
        super.addChildNode(node)
        stagedChildren.add(node)
        if (old != hasStagedChildren) {
            (getParent() as? ImmutableFolderNode)?.evaluateChildren()
        }
    }

    override fun removeChildren(nodes: List<BrowseTreeNode>) {
        val old = hasStagedChildren
        super.removeChildren(nodes)
        // The super call leaves nodes that were never staged here unchanged, and removeAll ignores
        // them too.
        stagedChildren.removeAll(nodes)
        if (old != hasStagedChildren) {
            (getParent() as? ImmutableFolderNode)?.evaluateChildren()
        }
    }

    /**
     * Re-evaluates the children of this folder and its parents to see if [hasStagedChildren] needs to be adjusted
     */
    private fun evaluateChildren() {
        // Assigning the field below keeps the getter's own list check, so direct staged children
        // still count.
        val old = hasStagedChildren

        /**
         * This folder has staged children if at least one of its folder children is staged
         */
        hasStagedChildren = children().asSequence()
            .filterIsInstance<ImmutableFolderNode>()
            .any { it.hasStagedChildren }

        // Propagation stops at the first ancestor whose flag does not change, or at a parent that
        // is not a folder.
        if (old != hasStagedChildren) {
            (getParent() as? ImmutableFolderNode)?.evaluateChildren()
        }
    }
}
