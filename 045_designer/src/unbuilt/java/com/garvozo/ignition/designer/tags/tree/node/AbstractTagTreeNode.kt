/*
 * Base tag tree node that takes its label and tooltip from its browse info and loads its children
 * by asking its tag source to browse its own path.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import kotlinx.coroutines.runBlocking

abstract class AbstractTagTreeNode(
    info: NodeBrowseInfo?,
    val tagSource: TagSource
) : AbstractBrowseNode(info) {
    override fun getName(): String {
        return this.info?.name ?: "unknown"
    }

    override fun getTooltipText(): String {
        return this.info?.fullPath?.toStringPartial() ?: ""
    }

    override fun executeChildrenBrowse(): List<BrowseTreeNode> {
        // runBlocking holds the calling thread until the suspend browse returns, and false is
        // passed as the single flag.
        return runBlocking { tagSource.browse(this@AbstractTagTreeNode as BrowseTreeNode, tagPath, false) }
    }
}
