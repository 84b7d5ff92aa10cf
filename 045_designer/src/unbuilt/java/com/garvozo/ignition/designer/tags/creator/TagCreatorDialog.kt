/*
 * Helpers for the tag creator: turning an action into a focus-less, text-less button, finding a
 * staging node's enclosing folder, and a negated child-name check.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode
import com.jidesoft.swing.JideButton

import javax.swing.AbstractAction
import javax.swing.Action

fun AbstractAction.toButton(): JideButton {
    return JideButton(this).apply {
        // The button text is blanked below, so the action's name survives only as this tooltip; a
        // non-String name gives a null tooltip.
        toolTipText = getValue(Action.NAME) as? String
        isFocusable = false
        text = ""
    }
}

private const val TREE = 0
private const val PROPS = 1

// Walks up from the given node to the nearest enclosing folder node.
fun getFolderNode(node: BrowseTreeNode?): StagingNode? {
    // A null or non-staging start node returns null at once, and a start node that is itself a
    // folder is returned unchanged.
    var theNode: StagingNode? = node as? StagingNode ?: return null

    while (theNode != null && theNode.tagType != TagObjectType.Folder) {
        theNode = theNode.parent as? StagingNode
    }

    return theNode
}

internal infix fun BrowseTreeNode.doesNotHaveChild(childName: String): Boolean =
    !hasChild(childName)
