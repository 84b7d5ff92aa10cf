/*
 * Keeps a per-folder flag that is true when the folder has staged children of its own or a child
 * folder whose flag is true. Each change compares the flag before and after, and asks the parent
 * folder to re-evaluate only when the flag flipped, so updates climb the tree and stop at the
 * first unchanged ancestor.
 */
package com.garvozo.ignition.designer.tags.tree.node.staging

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.tree.node.TagSource

internal class ImmutableFolderNode(
    session: TagCreatorSession,
    info: NodeBrowseInfo?,
    tagSource: TagSource,
    parent: BrowseTreeNode?
) : StagingNode(session, info, tagSource, parent) {

    private val stagedChildren = mutableListOf<BrowseTreeNode>()

    /**
     * The backing field holds only the child-folder result. The getter ORs it with the direct
     * staged list, so one staged child makes the flag true even when no child folder has staged
     * children.
     */
    var hasStagedChildren: Boolean = false
        get() = field || stagedChildren.isNotEmpty()

    override fun addChildNode(node: BrowseTreeNode) {
        val oldHasChildren = hasStagedChildren

        super.addChildNode(node)
        stagedChildren += node

        if (oldHasChildren != hasStagedChildren) {
            (parent as? ImmutableFolderNode)?.evaluateChildren()
        }
    }

    override fun removeChildren(nodes: List<BrowseTreeNode>) {
        val oldHasChildren = hasStagedChildren
        super.removeChildren(nodes)
        stagedChildren.removeAll(nodes)

        if (oldHasChildren != hasStagedChildren) {
            (parent as? ImmutableFolderNode)?.evaluateChildren()
        }
    }

    private fun evaluateChildren() {
        val oldHasChildren = hasStagedChildren

        hasStagedChildren =
            children().asSequence().filterIsInstance<ImmutableFolderNode>().any { it.hasStagedChildren }

        if (oldHasChildren != hasStagedChildren) {
            (parent as? ImmutableFolderNode)?.evaluateChildren()
        }
    }
}
