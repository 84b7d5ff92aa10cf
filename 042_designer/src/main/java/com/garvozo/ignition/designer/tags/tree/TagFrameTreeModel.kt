/*
 * Extends the designer tag tree model so that each of the four change events also runs one
 * optional no-argument callback. The callback runs after the superclass has handled the event. The
 * provider properties sit in a mutable field, which resetRoot(props) replaces before it calls the
 * no-argument resetRoot. Edits committed through the tree's cell editor become a Name change on
 * the underlying tag, not a change to the node object.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode
import com.garvozo.ignition.designer.tags.util.TagUtilities
import javax.swing.tree.TreePath

/**
 * Base tree model for the tag frame. Notifies an optional listener whenever nodes are changed, inserted, removed or
 * the tree structure changes.
 */
abstract class TagFrameTreeModel(
    private val context: DesignerContext,
    var props: TagProviderProps?
) : TagTreeModelImpl(context) {
    /**
     * Only one callback is kept, and setting another replaces it. While it is null, the fire
     * methods only do the superclass work.
     */
    private var treeNodeChangedListener: (() -> Unit)? = null

    override fun fireTreeNodesChanged(source: Any?, path: Array<Any>?, childIndices: IntArray?, children: Array<Any>?) {
        // The superclass call comes first, so the callback sees the event already handled.
        super.fireTreeNodesChanged(source, path, childIndices, children)
        treeNodeChangedListener?.invoke()
    }

    override fun fireTreeStructureChanged(source: Any?, path: Array<Any>?, childIndices: IntArray?, children: Array<Any>?) {
        super.fireTreeStructureChanged(source, path, childIndices, children)
        treeNodeChangedListener?.invoke()
    }

    override fun fireTreeNodesInserted(source: Any?, path: Array<Any>?, childIndices: IntArray?, children: Array<Any>?) {
        super.fireTreeNodesInserted(source, path, childIndices, children)
        treeNodeChangedListener?.invoke()
    }

    override fun fireTreeNodesRemoved(source: Any?, path: Array<Any>?, childIndices: IntArray?, children: Array<Any>?) {
        super.fireTreeNodesRemoved(source, path, childIndices, children)
        treeNodeChangedListener?.invoke()
    }

    fun setTreeNodeChangedListener(l: () -> Unit) {
        treeNodeChangedListener = l
    }

    fun resetRoot(props: TagProviderProps?) {
        // Assigned before the rebuild, so anything the no-argument resetRoot reads from props
        // already has the new value.
        this.props = props
        resetRoot()
    }

    override fun valueForPathChanged(path: TreePath?, newName: Any?) {
        when (val o = path?.lastPathComponent) {
            is BrowseTreeNode if !o.isMetaNode && (o is TagTreeNode) -> {
                TagUtilities.modifyTag(context, o, WellKnownTagProps.Name, newName)
            }
            else -> Unit
        }
    }
}
