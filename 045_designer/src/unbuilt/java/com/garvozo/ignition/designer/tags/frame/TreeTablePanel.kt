/*
 * Lays the tag tree and a TagValuesTable side by side in a SimpleTreeTable, with both sharing one
 * TagValuesRowModel. The model is built first, then the table, then the scroll pane, since each
 * needs the one before it. The editable property passes its change on to the table's selection and
 * to the model, and focus entering the panel goes to the tree.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.util.gui.SimpleTreeTable
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.TagFrameTree

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.DefaultFocusTraversalPolicy
import java.awt.Rectangle
import javax.swing.JPanel
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

open class TreeTablePanel(
    val context: DesignerContext,
    val tree: TagFrameTree,
    colNameOverrides: List<Pair<Int, String>>? = null,
) : JPanel() {
    val tableModel: TagValuesRowModel
    val table: TagValuesTable
    val scrollPane: SimpleTreeTable

    var editable: Boolean = true
        set(value) {
            field = value
            // When editing is turned off, any active edit is cancelled rather than committed, and
            // the selection is cleared before the selection model is swapped.
            if (!value) {
                if (table.isEditing) table.cellEditor.cancelCellEditing()
                table.clearSelection()
            }
            table.setSelectionModel(value)
            tableModel.editable = value
        }

    init {
        isOpaque = true
        background = Color.white
        layout = BorderLayout()
        // The panel passes itself to the model and table during init; they read context and tree,
        // which are already set as constructor properties.
        tableModel = TagValuesRowModel(this, colNameOverrides)
        table = TagValuesTable(this, tableModel)
        scrollPane = SimpleTreeTable(tree, table, tree.title, 20)
        add(scrollPane, BorderLayout.CENTER)
        // Makes the tree the component that receives focus when focus first enters this panel.
        focusTraversalPolicy = object : DefaultFocusTraversalPolicy() {
            override fun getDefaultComponent(aContainer: Container): Component {
                return tree
            }
        }
        isFocusTraversalPolicyProvider = true
    }

    open fun setProvider(props: TagProviderProps?) {
        tree.setProvider(props)
    }

    /**
     * Scrolls so the bounds spanning the first and last selected paths are visible; if either path
     * is hidden under a collapsed node, getPathBounds returns null and nothing scrolls.
     */
    open fun scrollToSelection() {
        val paths: Array<TreePath>? = tree.selectionPaths
        if (paths != null && paths.isNotEmpty()) {
            val startRect: Rectangle? = tree.getPathBounds(paths[0])
            val endRect: Rectangle? = tree.getPathBounds(paths[paths.size - 1])

            if (startRect != null && endRect != null) {
                scrollPane.scrollRectToVisible(startRect.union(endRect))
            }
        }
    }

    open fun refresh() {
        (tree.model as DefaultTreeModel).reload()
        scrollPane.resetTreeWidth()
    }
}
