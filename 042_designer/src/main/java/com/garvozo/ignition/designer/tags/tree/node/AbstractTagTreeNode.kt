/*
 * Tag tree node base whose name and tooltip come from its browse info, falling back to "unknown"
 * and an empty tooltip when info is null.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import kotlinx.coroutines.runBlocking

abstract class AbstractTagTreeNode(info: NodeBrowseInfo?, val tagSource: TagSource) :
    AbstractBrowseNode(info) {

    override fun getName(): String {
        return info?.name ?: "unknown"
    }

    override fun getTooltipText(): String {
        return info?.fullPath?.toStringPartial() ?: ""
    }

    override fun executeChildrenBrowse(): List<BrowseTreeNode> {
        // runBlocking makes the calling thread wait until the suspending browse of this node's
        // path finishes.
        return runBlocking { tagSource.browse(this@AbstractTagTreeNode, tagPath, false) }
    }
}
