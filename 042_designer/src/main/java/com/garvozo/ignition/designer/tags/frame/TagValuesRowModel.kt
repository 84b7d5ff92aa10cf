package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.values.ArrayValueTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent
import com.garvozo.ignition.common.tags.model.event.TagChangeListener
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath
import com.garvozo.ignition.common.util.Futures
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.actions.ActionHandlerTreeSelectionListener
import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import com.garvozo.ignition.designer.tags.tree.node.FolderNode
import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode
import com.garvozo.ignition.designer.tags.util.TagUtilities

import java.awt.EventQueue

import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.table.AbstractTableModel
import javax.swing.tree.TreePath

/**
 * Table model whose rows mirror the visible rows of the tag tree.
 */
class TagValuesRowModel(
    val panel: TreeTablePanel,
    colNameOverrides: List<Pair<Int, String>>? = null,
) : AbstractTableModel(),
    TreeExpansionListener, TreeModelListener {

    /** The tree we're modeling the rows of */
    val tree: TagFrameTree = panel.tree

    val context: DesignerContext = panel.context

    /**
     * Listening to tag paths for changes that occur in the value of the path. The key in the map is the path being
     * listened to, and the value is the listener holding the row indexes that are affected by updates of that path.
     */
    private val listeningPaths = mutableMapOf<TagPath, TagPathRowListener>()

    val columns = arrayOf("Value", "DataType")

    /**
     * Changing editable refreshes the whole table so the cell editability is re-evaluated.
     */
    var editable: Boolean = true
        set(value) {
            field = value
            this.fireTableDataChanged()
        }

    init {
        // An override index outside 0..1 throws, because columns is a fixed array of two names.
        colNameOverrides?.forEach { (i, n) -> columns[i] = n }
        tree.addTreeExpansionListener(this)
        tree.model.addTreeModelListener(this)
    }

    // region AbstractTableModel methods
    override fun getRowCount(): Int {
        // get as many rows as there are elements in the tree
        return tree.rowCount
    }

    override fun getColumnCount(): Int {
        // just 2 columns
        return columns.size
    }

    override fun getColumnClass(columnIndex: Int): Class<*> {
        return Any::class.java
    }

    /**
     * Every column returns the tree node itself; the renderers pick out the value or data type to
     * show.
     */
    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        // get the path at the row, but we want to access the tree node
        val pathForRow = tree.getPathForRow(rowIndex)
        return pathForRow?.lastPathComponent
    }

    /**
     * Column names are localized by looking up "Tag.Prop." plus the column name, including any
     * override names.
     */
    override fun getColumnName(column: Int) = columns.getOrNull(column)?.let { BundleUtil.i18n("Tag.Prop.$it") }

    /**
     * Only column 0 of tag or array value nodes can be edited, and never while editable is false,
     * for folders, or for type paths.
     */
    override fun isCellEditable(row: Int, column: Int): Boolean =
        when (val node = getValueAt(row, column) as? BrowseTreeNode) {
            null -> false
            else -> when {
                !editable -> false
                column != 0 -> false
                node !is TagTreeNode && node !is ArrayValueTreeNode -> false
                node is FolderNode -> false
                else -> !TagConstants.isTypePath(node.tagPath)
            }
        }

    /**
     * Writes go through TagUtilities; non-value columns and other node kinds are ignored.
     */
    override fun setValueAt(aValue: Any?, row: Int, column: Int) {
        if (column == 0) {
            when (val node = getValueAt(row, column) as? BrowseTreeNode) {
                is TagTreeNode -> TagUtilities.modifyTag(context, node, aValue)
                is ArrayValueTreeNode -> TagUtilities.writeTagArrayValue(context, node, aValue)
                else -> {
                }
            }
        }
    }
    // endregion

    /**
     * Rebuilds the table rows from the tree, restoring the selection and updating the tag subscriptions.
     */
    private fun rebuildRows() {
        // Cancels any in-progress edit first, because the row under the editor may be a different
        // node once the rows are rebuilt.
        panel.table.cellEditor?.cancelCellEditing()

        // Save the currently selected ranges of rows
        val selected = selectionIntervals

        // rebuild the table data
        fireTableDataChanged()

        // Remove the tree selection listeners while we reapply the selection
        val treeSelectionListeners = tree.treeSelectionListeners
        treeSelectionListeners.forEach { tree.removeTreeSelectionListener(it) }

        // Loop back through the interval list and reapply
        selected.forEach { panel.table.selectionModel.addSelectionInterval(it.first, it.second) }
        // Listeners are re-added only after the table selection is reapplied, so restoring the
        // selection does not look like a new user selection to them.
        treeSelectionListeners.forEach {
            with(tree) {
                addTreeSelectionListener(it)
                if (it is ActionHandlerTreeSelectionListener) it.selectionReset()
            }
        }

        // Each tag path can affect multiple rows, so track that here.
        listeningPaths.values.forEach { it.rows.clear() }

        // Loop through our rows and subscribe to any paths we aren't listening to yet
        val subscribePaths = mutableListOf<TagPath>()
        val subscribeListen = mutableListOf<TagChangeListener>()
        val rowCnt = tree.rowCount
        for (row in 0 until rowCnt) {
            // Only care if it's a live (value relevant) tag tree node
            if ((getValueAt(row, 0) as? BrowseTreeNode)?.let { it as? TagTreeNode }?.isValueRelevant == true) {
                val tagPath = (getValueAt(row, 0) as BrowseTreeNode).tagPath
                if (tagPath != null) {
                    PropertyAlteredTagPath(
                        tagPath,
                        RuntimeTagProps.Browse_Value,
                    ).also { localPath ->
                        val changeListener = listeningPaths.computeIfAbsent(localPath) { p ->
                            TagPathRowListener(p).also {
                                // Only a path seen for the first time in this rebuild gets
                                // subscribed; a path already in listeningPaths keeps its existing
                                // subscription and just collects new row indexes.
                                subscribePaths += p
                                subscribeListen += it
                            }
                        }
                        // Several visible rows can show the same tag path, so one listener
                        // collects every row index and tagChanged refreshes them all.
                        changeListener.rows += row
                    }
                }
            }
        }

        if (subscribePaths.isNotEmpty()) {
            /* block until the subscription has completed */
            Futures.getSafe(context.tagManager.subscribeAsync(subscribePaths, subscribeListen))
        }

        subscribePaths.clear()
        subscribeListen.clear()

        // Now kill the values we were listening to but are no longer relevant.
        do {
            // Listeners whose row list stayed empty after the row scan no longer map to any
            // visible row; they are collected and removed here so the unsubscribe below covers
            // exactly those paths.
            val iter = listeningPaths.values.iterator()
            while (iter.hasNext()) {
                val next = iter.next()
                if (next.rows.isEmpty()) {
                    subscribePaths += next.path
                    subscribeListen += next
                    iter.remove()
                }
            }
        } while (false)

        if (subscribePaths.isNotEmpty()) {
            Futures.getSafe(context.tagManager.unsubscribeAsync(subscribePaths, subscribeListen))
        }

        // revalidate the panel
        panel.revalidate()
        panel.repaint()
    }

    private val selectionIntervals: List<Pair<Int, Int>>
        get() {
            // Save the currently selected ranges
            val intervals = mutableListOf<Pair<Int, Int>>()
            // With no selection, -1 is never replaced and the final add yields the pair (-1,-1).
            var startIndex = -1
            var endIndex = -1
            panel.tree.selectionPaths?.forEach { path ->
                val rowFPath = panel.tree.getRowForPath(path)
                when {
                    startIndex == -1 -> {
                        startIndex = rowFPath
                        endIndex = rowFPath
                    }
                    // Consecutive selected rows merge into one interval. Selected rows 2, 3, 4 and
                    // 7, taken in that order, give the intervals (2,4) and (7,7).
                    rowFPath == endIndex + 1 -> {
                        endIndex = rowFPath
                    }
                    else -> {
                        intervals.add(startIndex to endIndex)
                        startIndex = rowFPath
                        endIndex = rowFPath
                    }
                }
            }

            // add the last selection set
            intervals += startIndex to endIndex
            return intervals
        }

    private fun rebuildRowsLater() {
        EventQueue.invokeLater(::rebuildRows)
    }

    // region TreeExpansionListener methods
    override fun treeCollapsed(event: TreeExpansionEvent?) {
        // Expansion events arrive after the tree rows have changed, so the rebuild runs
        // immediately.
        rebuildRows()
    }

    override fun treeExpanded(event: TreeExpansionEvent?) {
        rebuildRows()
    }

    // endregion

    // region TreeModelListener methods
    override fun treeNodesInserted(e: TreeModelEvent) {
        // Deferred to the event queue so the rebuild runs after the tree has processed the same
        // model event and its row count is current.
        if (shouldRebuildPath(e.treePath)) rebuildRowsLater()
    }

    override fun treeNodesRemoved(e: TreeModelEvent) {
        if (shouldRebuildPath(e.treePath)) rebuildRowsLater()
    }

    private fun shouldRebuildPath(treePath: TreePath): Boolean {
        // A path count of 1 or less means the change is at the root, which always affects the
        // visible rows; deeper changes matter only when their parent path is visible.
        return treePath.pathCount <= 1 || tree.isVisible(treePath)
    }

    override fun treeStructureChanged(e: TreeModelEvent?) {
        rebuildRowsLater()
    }

    override fun treeNodesChanged(e: TreeModelEvent) {
        // If the changes only affected tags which we're not monitoring (not expanded in the tree for example)
        // then it doesn't modify anything in our table (all rows are visible rows)
        e.children.firstOrNull()?.let {
            // It's a visible row in the table, fire the update for it.
            val i = tree.getRowForPath(e.treePath.pathByAddingChild(it))
            if (i >= 0) fireTableRowsUpdated(i, i)
        }
    }

    private inner class TagPathRowListener(val path: TagPath) : TagChangeListener {

        val rows = mutableListOf<Int>()

        /**
         * Fires on the event thread using the row indexes recorded by the last rebuild.
         */
        override fun tagChanged(e: TagChangeEvent?) {
            EventQueue.invokeLater { rows.forEach { fireTableRowsUpdated(it, it) } }
        }
    }
}
