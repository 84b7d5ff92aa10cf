/*
 * Swing action that creates a tag of one fixed type under the folder resolved from the tree's
 * current selection, falling back to the tree root. The work is delegated to the tree's createTag
 * with a result handler; when no viable parent is found, ShowNewTagFailedError runs directly, and
 * the same callback is handed to the handler.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Icon

open class NewTagAction(
    val tree: TagFrameTree,
    name: String,
    val tagType: TagTypeDescriptor,
    icon: Icon? = TagIcons.getIconForType(tagType.objectType, tagType.subId),
) : AbstractAction(name, icon) {

    override fun actionPerformed(e: ActionEvent?) {
        // A selection that is not a BrowseTreeNode uses the root, and a root that is not a
        // RootFrameNode leaves node null for findViableParent.
        val node = (tree.lastSelectedPathComponent as? BrowseTreeNode) ?: tree.model.root as? RootFrameNode

        val parent = findViableParent(node, tagType, false)
        val createError: () -> Unit = ShowNewTagFailedError

        if (parent != null) {
            tree.createTag(parent.tagPath, tagType, CreateTagResultHandler(createError))
        } else {
            createError()
        }
    }
}
