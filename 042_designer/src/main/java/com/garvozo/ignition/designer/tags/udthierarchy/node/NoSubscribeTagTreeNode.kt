/*
 * Copies a tag tree node's info, tag source and parent into a node whose shouldSubscribe returns
 * false.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node

import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode

class NoSubscribeTagTreeNode(
    node: TagTreeNode
) : TagTreeNode(node.info, node.tagSource, node.parent) {
    override fun shouldSubscribe(): Boolean = false
}
