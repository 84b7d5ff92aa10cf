package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode
import com.jidesoft.swing.JideButton
import javax.swing.AbstractAction
import javax.swing.Action

private const val TREE = 0
private const val PROPS = 1

/**
 * The button shows only its icon, with the action's name moved into the tooltip; it takes no
 * focus, which keeps focus where it was.
 */
fun AbstractAction.toButton() = JideButton(this).let {
    it.toolTipText = getValue(Action.NAME) as? String
    it.isFocusable = false
    it.text = ""
    it
}

// Walks up from the node to the nearest staging folder node
inline fun getFolderNode(node: BrowseTreeNode?): StagingNode? = node?.let {
    var p: StagingNode? = it as? StagingNode
    // A null node, or one that is not a StagingNode, gives null, as does a chain that reaches a
    // non-staging parent before any folder.
    while (p != null && p.tagType != TagObjectType.Folder) {
        p = (p.parent as? StagingNode)
    }
    p
}

inline infix fun BrowseTreeNode.doesNotHaveChild(name: String) = !hasChild(name)
