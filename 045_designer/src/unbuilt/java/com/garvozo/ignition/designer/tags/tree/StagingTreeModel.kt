/*
 * Tree model for staging trees that handles in-place name edits. An edit sanitizes the typed text,
 * picks a name that is unique among siblings, stores it in the node's configuration and notifies
 * the parent. When the node is a folder, it then rewrites the child paths.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.common.tags.TagUtilities
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.common.util.NameUtil
import com.garvozo.ignition.designer.model.DesignerContext
import javax.swing.tree.TreePath

abstract class StagingTreeModel(
    context: DesignerContext,
    props: TagProviderProps?
) : TagFrameTreeModel(context, props) {
    override fun valueForPathChanged(path: TreePath?, newValue: Any?) {
        // Edits on anything other than a StagingNode are ignored.
        val node = path?.lastPathComponent as? StagingNode ?: return

        val name = TagUtilities.sanitizeName(newValue.toString())
        val newName = NameUtil.nextName(
            name,
            object : NameUtil.NameValidator {
                override fun nameExists(n: String): Boolean {
                    // The node's own current name never counts as taken, so re-entering the same
                    // text keeps it; only a name held by some other sibling counts as existing.
                    return n != node.config.name && node.parent?.hasChild(n) == true
                }
            }
        )
        // Captured before the assignment so the parent receives both the old and the new name.
        val previousName = node.config.name

        node.config.name = newName
        (node.parent as? AbstractStagingNode)?.onChildRenamed(previousName, newName)

        // Runs after the rename so descendants get paths built from this folder's tagPath.
        if (node.tagType == TagObjectType.Folder) node.updateChildPaths(node.tagPath)
    }
}
