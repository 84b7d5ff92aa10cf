package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.icons.VectorIcons
import java.awt.Component
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeCellRenderer
import javax.swing.tree.TreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * A titled drop-down holding a tree of check boxes: the nodes of the tree from [rootNodeFlow], of
 * which the ones named by the selection paths of [selectionStateFlow] are checked. Checking or
 * unchecking a node hands the changed selection to [selectedTransformer]; the owner feeds it back
 * through [selectionStateFlow]. [nodeDisplayFunction] builds the text of the closed drop-down.
 *
 * A node is named by the [toString] of the nodes from below the (hidden) root down to it.
 */
class TreeComboBoxPanel<T, N : TreeComboBoxPanel.CheckBoxTreeNode<T>>(
    nodePanelTitle: String,
    scope: CoroutineScope,
    rootNodeFlow: Flow<N>,
    selectionStateFlow: Flow<Array<SelectionPath<out T>>>,
    private val selectedTransformer: (Array<SelectionPath<out T>>) -> Unit,
    private val nodeDisplayFunction: (Array<SelectionPath<out T>>) -> String,
) : JPanel(MigLayout("ins 0, fillx, wrap 1")) {

    /**
     * A node of the check box tree; only [isSelectable] nodes have a check box.
     */
    interface CheckBoxTreeNode<T> : TreeNode {
        val value: T?

        fun isSelectable(): Boolean = value != null
    }

    /**
     * A checked node: its [item], and the names of the nodes from below the root down to it.
     * [isCategory] marks a node that stands for all the nodes below it.
     */
    class SelectionPath<T>(
        val item: T?,
        val parts: Array<String>,
        val isCategory: Boolean = false,
    ) {
        val length: Int get() = parts.size

        fun partAt(index: Int): String = parts[index]

        /**
         * Equality and hash use parts only; item and isCategory are ignored, so two paths naming
         * the same node are equal.
         */
        override fun equals(other: Any?): Boolean =
            other is SelectionPath<*> && parts.contentEquals(other.parts)

        override fun hashCode(): Int = parts.contentHashCode()

        override fun toString(): String = parts.joinToString("/")
    }

    /**
     * Local copy of the checked paths; toggle edits it at once, and each emission of
     * selectionStateFlow overwrites it.
     */
    private var selections: Array<SelectionPath<out T>> = emptyArray()

    private val treeModel = DefaultTreeModel(null)

    private val tree = JTree(treeModel).apply {
        isRootVisible = false
        showsRootHandles = true
        cellRenderer = CheckBoxRenderer()
        // 0 turns off expanding and collapsing on double-click, so repeated clicks only toggle
        // check boxes.
        toggleClickCount = 0
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // The whole row reacts to a press, since the rendered check box is only painted
                // and gets no events.
                val path = getPathForLocation(e.x, e.y) ?: return
                @Suppress("UNCHECKED_CAST")
                val node = path.lastPathComponent as? CheckBoxTreeNode<T> ?: return
                if (node.isSelectable()) {
                    toggle(node)
                    repaint()
                }
            }
        })
    }

    private val popup = JPopupMenu().apply {
        add(JScrollPane(tree).apply { preferredSize = Dimension(300, 300) })
    }

    private val button = JButton(" ", VectorIcons.get("carat-down")).apply {
        horizontalAlignment = SwingConstants.LEFT
        horizontalTextPosition = SwingConstants.LEADING
        iconTextGap = 8
        addActionListener {
            // The popup is as wide as the button but at least 300 pixels, e.g. a 420 px button
            // gives a 420 x 300 popup.
            popup.preferredSize = Dimension(width.coerceAtLeast(300), 300)
            // Opens right below the button, aligned with its left edge.
            popup.show(this, 0, height)
        }
    }

    init {
        add(JLabel(nodePanelTitle))
        add(button, "growx")

        scope.launch {
            rootNodeFlow.collect { root ->
                withContext(Dispatchers.Main) {
                    treeModel.setRoot(root)
                    // The bound is read once, before any row opens; expanding a row inserts its
                    // children below it, so later indexes fall on those.
                    for (row in 0 until tree.rowCount) {
                        tree.expandRow(row)
                    }
                }
            }
        }
        scope.launch {
            selectionStateFlow.collect { paths ->
                withContext(Dispatchers.Main) {
                    // The emitted paths replace the local selection whole, including any toggle
                    // not yet fed back.
                    selections = paths
                    button.text = nodeDisplayFunction(paths)
                    tree.repaint()
                }
            }
        }
    }

    /**
     * Walks up toward the root, leaving out the hidden root, e.g. root > Pumps > Motor gives
     * ["Pumps", "Motor"]; the root alone gives an empty array.
     */
    private fun partsOf(node: TreeNode): Array<String> =
        generateSequence(node) { it.parent }
            .takeWhile { it.parent != null }
            .map { it.toString() }
            .toList()
            .reversed()
            .toTypedArray()

    private fun isChecked(node: CheckBoxTreeNode<T>): Boolean {
        val parts = partsOf(node)
        // Compares names only, so a node counts as checked whatever item the matching path holds.
        return selections.any { it.parts.contentEquals(parts) }
    }

    /**
     * Checking a node with children replaces the checked nodes below it, since it stands for them.
     */
    private fun toggle(node: CheckBoxTreeNode<T>) {
        val parts = partsOf(node)
        // A node with children is marked as a category.
        val path = SelectionPath(node.value, parts, !node.isLeaf)
        val updated = if (isChecked(node)) {
            // Unchecking removes only this exact path, not paths below it.
            selections.filterNot { it == path }
        } else {
            // Drops checked paths strictly below this node, e.g. checking Pumps removes
            // Pumps/Motor; a checked parent of Pumps stays checked.
            selections.filterNot { it.parts.size > parts.size && it.parts.take(parts.size) == parts.toList() } + path
        }
        selections = updated.toTypedArray()
        button.text = nodeDisplayFunction(selections)
        // The button text is updated before the owner gets the new selection, so it changes
        // without waiting for the feedback.
        selectedTransformer(selections)
    }

    private inner class CheckBoxRenderer : TreeCellRenderer {
        /**
         * One check box and one label are reused for every row, since a renderer is only used for
         * painting.
         */
        private val checkBox = JCheckBox().apply { isOpaque = false }
        private val label = JLabel()

        override fun getTreeCellRendererComponent(
            tree: JTree?,
            value: Any?,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean,
        ): Component {
            @Suppress("UNCHECKED_CAST")
            val node = value as? CheckBoxTreeNode<T>
            // Nodes that cannot be selected are drawn as a plain label, with no check box.
            return if (node != null && node.isSelectable()) {
                checkBox.text = node.toString()
                checkBox.isSelected = isChecked(node)
                checkBox
            } else {
                label.text = value?.toString()
                label
            }
        }
    }
}
