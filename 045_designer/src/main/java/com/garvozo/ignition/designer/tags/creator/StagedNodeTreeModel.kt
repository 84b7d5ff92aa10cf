/*
 * Tree model that always roots the tag tree at the node given at construction, and turns name
 * edits on staged nodes into configuration updates.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.config.BoundPropertySetDiff
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.TagFrameTreeModel
import com.garvozo.ignition.designer.tags.tree.node.AbstractTagTreeNode
import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode
import javax.swing.tree.TreePath
import kotlinx.coroutines.runBlocking

class StagedNodeTreeModel internal constructor(
    private val root: AbstractTagTreeNode,
    props: TagProviderProps?,
    context: DesignerContext,
) : TagFrameTreeModel(context, props) {

    override fun resetRoot() {
        // The cast throws ClassCastException if the stored root is not a BrowseTreeNode.
        setRootNode(root as BrowseTreeNode)
    }

    // Renames a staged node when its name is edited in the tree.
    override fun valueForPathChanged(path: TreePath?, newName: Any?) {
        val node = path?.lastPathComponent
        // Edits on any other node type, or with a non-String value, are silently ignored.
        if (node is StagedNode && newName is String) {
            // runBlocking holds the calling thread until updatedConfig returns, since this
            // override cannot suspend.
            runBlocking {
                val diff = BoundPropertySetDiff().apply { set(WellKnownTagProps.Name, newName) }
                node.updatedConfig(diff)
            }
        }
    }
}
