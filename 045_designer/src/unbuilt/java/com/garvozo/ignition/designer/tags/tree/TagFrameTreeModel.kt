/*
 * Holds the provider props for a tag tree and turns in-place cell edits into tag renames. Callers
 * change the provider through resetRoot(props), which stores the new props and then runs the
 * no-argument resetRoot that subclasses define.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode
import com.garvozo.ignition.designer.tags.util.TagUtilities
import javax.swing.tree.TreePath

abstract class TagFrameTreeModel(val context: DesignerContext, props: TagProviderProps?) : TagTreeModelImpl(context) {

    var props = props

    fun resetRoot(props: TagProviderProps?) {
        // Stored before the rebuild because resetRoot() implementations read props.
        this.props = props
        resetRoot()
    }

    /**
     * JTree calls this when an edit is committed. Null paths, browse nodes that are not
     * TagTreeNode, and meta nodes are ignored. Other tag nodes are renamed by setting their Name
     * property through TagUtilities.modifyTag.
     */
    override fun valueForPathChanged(path: TreePath?, newName: Any?) {
        when (val node = path?.lastPathComponent as? BrowseTreeNode) {
            null -> Unit
            is TagTreeNode -> {
                if (!node.isMetaNode()) {
                    TagUtilities.modifyTag(
                        context,
                        node,
                        WellKnownTagProps.Name,
                        newName
                    )
                }
            }
        }
    }
}
