package com.garvozo.ignition.designer.tags.tree.node.staging

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.tree.node.TagSource

class ImmutableNode(
    session: TagCreatorSession,
    info: NodeBrowseInfo?,
    tagSource: TagSource,
    parent: BrowseTreeNode?
) : StagingNode(session, info, tagSource, parent) {


    /**
     * Always rendered as disabled, whatever state its parent is in.
     */
    override val showAsDisabled: Boolean = true

    override fun addChildNode(node: BrowseTreeNode) {
        // Not allowed. Children cannot be added to an immutable node
    }

    override fun removeChildren(nodes: List<BrowseTreeNode>) {
        // Not allowed. Children cannot be removed from an immutable node
    }

    /**
     * An empty list keeps the node childless, since adding and removing children are also ignored.
     */
    override fun executeChildrenBrowse(): List<BrowseTreeNode> {
        // Immutable nodes never browse for children
        return mutableListOf()
    }

}
