/*
 * Combines a tag tree and its value table in a SimpleTreeTable; the row model and the table are
 * both built from this panel and the tree it wraps. The editable property keeps the table's
 * selection model and the row model's edit flag in step, and focus goes to the tree by default.
 * Provider changes, scrolling to the tree selection and reloading the tree are open for subclasses
 * to override.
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

import javax.swing.JPanel
import javax.swing.tree.DefaultTreeModel

open class TreeTablePanel(
    val context: DesignerContext,
    val tree: TagFrameTree,
    colNameOverrides: List<Pair<Int, String>>? = null
) : JPanel() {

    /**
     * Initialized before table, so the model is handed a panel whose table is not yet assigned.
     */
    val tableModel = TagValuesRowModel(this, colNameOverrides)
    val table: TagValuesTable
    val scrollPane: SimpleTreeTable

    /**
     * Whether or not the table component allows selection and editing.
     */
    var editable = true
        get() = field
        set(value) {
            field = value
            // Any pending edit is cancelled rather than committed, and the selection is cleared
            // while the tree-linked model is still installed, before the no-selection model
            // replaces it.
            if (!value) {
                if (table.isEditing) {
                    table.cellEditor.cancelCellEditing()
                }
                table.clearSelection()
            }

            table.setSelectionModel(value)
            tableModel.editable = value
        }

    init {
        table = TagValuesTable(this, tableModel)
        isOpaque = true
        background = Color.white

        layout = BorderLayout()
        add(SimpleTreeTable(tree, table, tree.title, 20).also { scrollPane = it }, BorderLayout.CENTER)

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
    
    open fun scrollToSelection() {
        val paths = tree.selectionPaths
        if ((paths != null) && (paths.isNotEmpty())) {
            val start = tree.getPathBounds(paths[0])
            // Covers the span from the first to the last selected path.
            val end = tree.getPathBounds(paths[paths.size - 1])
            if ((start != null) && (end != null)) {
                val vrect = scrollPane.viewport.viewPosition
                val nrect = start.union(end)
                // Subtracting the view's y offset makes the rectangle relative to the visible
                // area. For example, rows at y 400 to 460 with the view at y 300 give y 100 to
                // 160.
                nrect.translate(0, -vrect.y)
                scrollPane.viewport.scrollRectToVisible(nrect)
            }
        }
    }

    open fun refresh() {
        // Throws ClassCastException if the tree uses a model other than DefaultTreeModel.
        val model = tree.model as DefaultTreeModel
        model.reload()
        scrollPane.resetTreeWidth()
    }
}
