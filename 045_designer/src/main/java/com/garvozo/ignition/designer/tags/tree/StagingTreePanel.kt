/*
 * Builds a white panel that shows a staging tree under a header label in a scroll pane, and gives
 * the tree a right-click popup with rename, edit and delete actions. The popup keeps each action's
 * enabled state in step with three flows from the tree, collected on the supplied coroutine scope.
 * Right-button presses first adjust the tree selection, and then both press and release check
 * whether to show the menu.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.tags.tree.treetable.HeaderRenderer
import java.awt.Color
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.tree.TreePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import net.miginfocom.swing.MigLayout

open class StagingTreePanel(
    val scope: CoroutineScope,
    val tree: StagingTree,
    onEditSelected: () -> Unit,
    onDeleteSelected: () -> Unit,
) : JPanel(MigLayout("ins 0, fill")) {

    protected val treeLabel = HeaderRenderer().apply {
        isFocusable = false
        text = tree.title
    }
    val treePane = JScrollPane(OverwriteStagingTree(tree))

    init {
        isOpaque = true
        background = Color.white

        tree.addMouseListener(
            RightClickMenu(
                scope,
                tree,
                onEditSelected,
                onDeleteSelected,
            ),
        )

        // The label stretches across and ends the row, so the scroll pane below takes all
        // remaining width and height.
        add(treeLabel, "growx, wrap")
        add(treePane, "push, grow")
    }

    /**
     * The menu also acts as the tree's mouse listener, so the same object decides selection
     * changes and shows itself.
     */
    internal class RightClickMenu(
        scope: CoroutineScope,
        internal val tree: StagingTree,
        val onEditSelected: () -> Unit,
        val onDeleteSelected: () -> Unit,
    ) : JPopupMenu(), MouseListener {

        /**
         * Each action is built with this menu as its first argument, along with a bundle-resolved
         * name and a vector icon.
         */
        private val renameAction = createRenameAction()
        private val editAction = createEditAction()
        private val deleteAction = createDeleteAction()

        private fun createRenameAction(): RenameSelectedAction {
            val name = BundleUtil.get().getStringLenient("Actions.Rename.Name")
            val icon = VectorIcons.get("rename")
            return RenameSelectedAction(this, name, icon)
        }

        private fun createEditAction(): EditSelectedAction {
            val name = BundleUtil.get().getStringLenient("Actions.Edit.Name")
            val icon = VectorIcons.get("edit")
            return EditSelectedAction(this, name, icon)
        }

        private fun createDeleteAction(): DeleteSelectedAction {
            val name = BundleUtil.get().getStringLenient("Actions.Delete.Name")
            val icon = VectorIcons.get("delete")
            return DeleteSelectedAction(this, name, icon)
        }

        init {
            add(renameAction)
            add(editAction)
            add(deleteAction)

            // Collection runs in the scope's context, so each value is moved to the main
            // dispatcher before changing a Swing action. These collectors last as long as the
            // scope does.
            scope.launch {
                tree.canRenameSelection.collect { canRename ->
                    withContext(Dispatchers.Main) {
                        renameAction.isEnabled = canRename
                    }
                }
            }
            scope.launch {
                tree.canEditSelection.collect { canEdit ->
                    withContext(Dispatchers.Main) {
                        editAction.isEnabled = canEdit
                    }
                }
            }
            scope.launch {
                tree.canDeleteSelection.collect { canDelete ->
                    withContext(Dispatchers.Main) {
                        deleteAction.isEnabled = canDelete
                    }
                }
            }
        }

        override fun mousePressed(e: MouseEvent) {
            val row: Int = tree.getRowForLocation(e.x, e.y)
            val clickedPath: TreePath? = tree.getPathForLocation(e.x, e.y)
            // Clicking an unselected row replaces the selection with that row, clicking an already
            // selected row keeps the whole selection, and clicking empty space clears it. With
            // rows 2 and 5 selected, right-clicking row 5 keeps both, and right-clicking row 3
            // leaves only row 3.
            if (e.button == MouseEvent.BUTTON3 && e.clickCount == 1) {
                if (row != -1 && !tree.isPathSelected(clickedPath)) {
                    tree.selectionPath = clickedPath
                } else if (row == -1) {
                    tree.selectionPath = null
                }
            }
            maybeShowPopup(e)
        }

        override fun mouseReleased(e: MouseEvent) {
            maybeShowPopup(e)
        }

        private fun maybeShowPopup(e: MouseEvent) {
            // Platforms differ on whether press or release is the popup trigger, so both handlers
            // call this. With no selection, such as after a click on empty space, no menu appears.
            if ((e.isPopupTrigger) && (tree.selectionPaths?.size ?: 0) > 0) {
                show(e.component, e.x, e.y)
            }
        }

        override fun mouseClicked(e: MouseEvent?) {
            // Do nothing
        }

        override fun mouseEntered(e: MouseEvent?) {
            // Do nothing
        }

        override fun mouseExited(e: MouseEvent?) {
            // Do nothing
        }
    }
}
