package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.model.DesignerContext
import javax.swing.tree.DefaultTreeModel
import org.jdesktop.swingx.JXTree

/**
 * Tree that shows the "references details" in a single reference details panel.
 */
internal class ReferenceDetailsTree(
    context: DesignerContext,
) : JXTree(DefaultTreeModel(null)) {
    init {
        // The root is only a container, so hiding it leaves the reference items as the top visible
        // rows.
        isRootVisible = false
        showsRootHandles = true

        border = emptyBorder(left = 4)

        // Rendering depends on the node subclass, so the nodes built here must stay in the sealed
        // set the renderer handles. The setter hands it to the tree's UI (inside the subclass,
        // "cellRenderer =" writes JTree's protected field).
        setCellRenderer(ReferenceDetailsRenderer(context.impl))

        // Resolves the location under the mouse point, or at the lead selection row when there is no point
        val dynamicNavigateListener =
            LocationInteractionListener(context) {
                (if (it != null) getRowForLocation(it.x, it.y) else leadSelectionRow)
                    .takeIf { row -> row != -1 }
                    ?.let(::getPathForRow)
                    ?.lastPathComponent
                    ?.let { it as? ReferenceDetailsTreeNode.LocationItem }
                    ?.location
            }

        // Registering the same listener for mouse and keys lets clicks and keystrokes both
        // navigate to a location item.
        addMouseListener(dynamicNavigateListener)
        addKeyListener(dynamicNavigateListener)
    }
}
