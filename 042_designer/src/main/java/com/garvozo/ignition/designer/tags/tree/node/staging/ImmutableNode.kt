/*
 * A staging node that is always shown disabled and never has children: adding and removing
 * children are ignored, and browsing returns no children.
 */
package com.garvozo.ignition.designer.tags.tree.node.staging

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.tree.node.TagSource

internal class ImmutableNode(
    session: TagCreatorSession,
    info: NodeBrowseInfo?,
    tagSource: TagSource,
    parent: BrowseTreeNode?
) : StagingNode(session, info, tagSource, parent) {

    override val showAsDisabled: Boolean
        get() = true

    override fun addChildNode(node: BrowseTreeNode) {
        // do nothing
    }

    override fun removeChildren(nodes: List<BrowseTreeNode>) {
        // do nothing
    }

    /**
     * A fresh empty list means a browse of this node never yields child nodes.
     */
    override fun executeChildrenBrowse(): List<BrowseTreeNode> {
        return mutableListOf()
    }
}
