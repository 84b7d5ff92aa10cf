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

class TagValuesRowModel(
    val panel: TreeTablePanel,
    colNameOverrides: List<Pair<Int, String>>? = null
) : AbstractTableModel(),
    TreeExpansionListener,
    TreeModelListener {
    val tree: TagFrameTree
    val context: DesignerContext
    val columns: Array<String> = arrayOf("Value", "DataType")
    var editable = true
        set(editable) {
            field = editable
            fireTableDataChanged()
        }
    private val listeningPaths: MutableMap<TagPath, TagPathRowListener> = LinkedHashMap()

    init {
        tree = panel.tree
        context = panel.context
        if (colNameOverrides != null) {
            // Each pair replaces the column key at its index; an index outside the two columns
            // throws.
            colNameOverrides.forEach { e: Pair<Int, String> ->
                columns[e.first] = e.second
            }
        }
        tree.addTreeExpansionListener(this)
        tree.model.addTreeModelListener(this)
    }

    override fun getRowCount(): Int {
        return tree.rowCount
    }

    override fun getColumnCount(): Int {
        return columns.size
    }

    override fun getColumnClass(columnIndex: Int): Class<Any> {
        return Any::class.java
    }

    /**
     * Column names are looked up as bundle keys prefixed with Tag.Prop.; out-of-range indexes
     * yield null.
     */
    override fun getColumnName(index: Int): String? {
        return columns.getOrNull(index)?.let { i: String ->
            BundleUtil.i18n("Tag.Prop.$i")
        }
    }

    /**
     * Only the value column is editable, and only for tag or array-value nodes that are not
     * folders and do not sit under a type path.
     */
    override fun isCellEditable(row: Int, col: Int): Boolean {
        val node = getValueAt(row, col) as? BrowseTreeNode
        return node != null
                && editable && col == 0
                && (node is TagTreeNode || node is ArrayValueTreeNode)
                && node !is FolderNode
                && !TagConstants.isTypePath(node.tagPath)
    }

    /**
     * Edits to any other column, or to rows without a node, are ignored.
     */
    override fun setValueAt(aValue: Any?, row: Int, col: Int) {
        if (col == 0) {
            val node = getValueAt(row, col) as? BrowseTreeNode
            if (node != null) {
                if (node is TagTreeNode) {
                    TagUtilities.modifyTag(context, node, aValue)
                } else if (node is ArrayValueTreeNode) {
                    TagUtilities.writeTagArrayValue(context, node, aValue)
                }
            }
        }
    }

    private fun rebuildRows() {
        //if a cell editor is active we should cancel it before rebuilding so that we don't end up with a stuck editor
        panel.table.cellEditor?.cancelCellEditing()

        //before we kill the selection, record it, so we can restore it after
        val selected = getSelectionIntervals()

        //tell any listeners that the rows have changed
        fireTableDataChanged()

        //Any selection listeners are about to get hammered by the removal/addition of all the previous/new selection intervals.
        //In this case we save all the listeners and reinstall them after we reset the selection to avoid spamming any listeners
        val listeners = tree.treeSelectionListeners
        // Listeners are detached before the selection is restored so that re-adding each interval
        // does not notify them once per interval.
        listeners.forEach {
            tree.removeTreeSelectionListener(it)
        }

        //restore the selection: select everything that was selected before
        selected.forEach {
            panel.table.selectionModel.addSelectionInterval(it.first, it.second)
        }

        //reinstall our selection listeners
        listeners.forEach {
            tree.addTreeSelectionListener(it)
            if (it is ActionHandlerTreeSelectionListener) {
                // After reattaching, this listener is told the selection was reset, since it
                // missed the events fired while it was detached.
                it.selectionReset()
            }
        }

        //clean up our rows list
        listeningPaths.values.forEach { it.rows.clear() }

        //temp lists for tag subscriptions
        val modifiedPaths = mutableListOf<TagPath>()
        val modifiedListeners = mutableListOf<TagChangeListener>()

        //re-subscribe any value change listeners for any existing/new nodes
        for (r in 0..<tree.rowCount) {
            //find the associated node
            val node = getValueAt(r, 0) as? BrowseTreeNode

            //we only care about subscribing our value listeners to regular tag nodes whose value is relevant
            if (node !is TagTreeNode || !node.isValueRelevant) {
                continue
            }
            val path = node.tagPath ?: continue

            //build the value path for the display path
            val valuePath = PropertyAlteredTagPath(path, RuntimeTagProps.Browse_Value)

            //grab or create an already registered listener for this path
            val listener = listeningPaths.computeIfAbsent(valuePath) { p: TagPath ->
                val newListener = TagPathRowListener(p)
                modifiedPaths.add(p)
                modifiedListeners.add(newListener)
                newListener
            }

            //add the current row number
            listener.rows.add(r)
        }

        //subscribe any newly added listeners
        if (!modifiedPaths.isEmpty()) {
            // This blocks until the subscription request completes.
            Futures.getSafe(context.tagManager.subscribeAsync(modifiedPaths, modifiedListeners))
        }
        // Both lists are reused to collect the stale listeners below, so they must be emptied
        // after the subscribe call.
        modifiedPaths.clear()
        modifiedListeners.clear()

        //clean out any listeners that no longer have any rows attached
        val iter = listeningPaths.values.iterator()
        while (iter.hasNext()) {
            val listener = iter.next()
            // A listener whose rows list is still empty after the loop matched no visible row, so
            // it is unsubscribed and dropped from the map.
            if (listener.rows.isEmpty()) {
                modifiedPaths.add(listener.path)
                modifiedListeners.add(listener)
                iter.remove()
            }
        }

        //clean out any listeners that didn't get reregistered
        if (!modifiedPaths.isEmpty()) {
            Futures.getSafe(context.tagManager.unsubscribeAsync(modifiedPaths, modifiedListeners))
        }

        //let any parent resize as necessary
        panel.revalidate()
        panel.repaint()
    }

    /**
     * Selection paths are folded into runs of consecutive rows, e.g. rows 2,3,4,7 give (2,4) and
     * (7,7); a path one row past the current run extends it, anything else starts a new run.
     */
    private fun getSelectionIntervals(): List<Pair<Int, Int>> {
        val selectionIntervals: MutableList<Pair<Int, Int>> = ArrayList()
        var firstRow = -1
        var lastRow = -1

        //lets build a contiguous set of selection intervals from the tree paths
        val selectionPaths = panel.tree.selectionPaths
        if (selectionPaths != null) {
            for (p in selectionPaths) {
                val row = panel.tree.getRowForPath(p)
                if (firstRow == -1) {
                    lastRow = row
                    firstRow = lastRow
                    continue
                } else if (row == lastRow + 1) {
                    lastRow += 1
                    continue
                }
                selectionIntervals.add(Pair(firstRow, lastRow))
                firstRow = row
                lastRow = firstRow
            }
        }
        // The last open run is always added, so with no selection the list holds a single (-1, -1)
        // pair.
        selectionIntervals.add(Pair(firstRow, lastRow))
        return selectionIntervals
    }

    //defer the rebuild so the tree model has finished updating before the rows are re-queried
    private fun rebuildRowsLater() {
        EventQueue.invokeLater { rebuildRows() }
    }

    /**
     * Rows map one to one onto the tree's visible rows, so every column returns the same node and
     * the renderer decides what to show.
     */
    override fun getValueAt(row: Int, col: Int): Any? {
        val pathForRow = tree.getPathForRow(row)
        return pathForRow?.lastPathComponent
    }

    /**
     * Expanding or collapsing shifts row numbers, so every listener's row list must be recomputed
     * right away.
     */
    override fun treeCollapsed(event: TreeExpansionEvent?) {
        rebuildRows()
    }

    override fun treeExpanded(event: TreeExpansionEvent?) {
        rebuildRows()
    }

    override fun treeNodesInserted(e: TreeModelEvent) {
        val treePath = e.treePath
        if (shouldRebuildPath(treePath)) {
            //some of the tree nodes could have labels and/or values
            //rebuild our rows to reflect that
            rebuildRowsLater()
        }
    }

    override fun treeNodesRemoved(e: TreeModelEvent) {
        val treePath = e.treePath
        if (shouldRebuildPath(treePath)) {
            rebuildRowsLater()
        }
    }

    private fun shouldRebuildPath(treePath: TreePath): Boolean {
        // A path with at most one component is the root, which is always rebuilt; deeper changes
        // only matter when their parent is visible.
        return treePath.pathCount <= 1 || tree.isVisible(treePath)
    }

    override fun treeStructureChanged(e: TreeModelEvent?) {
        rebuildRowsLater()
    }

    /**
     * Only the first changed child gets a row update; the row is skipped when that child is not
     * visible and getRowForPath returns a negative index.
     */
    override fun treeNodesChanged(e: TreeModelEvent) {
        //notify the row of the first changed child of its new value
        val children = e.children
        if (children.isNotEmpty()) {
            e.children[0].let {
                val index = tree.getRowForPath(e.treePath.pathByAddingChild(it))
                if (index >= 0) {
                    fireTableRowsUpdated(index, index)
                }
            }
        }
    }

    private inner class TagPathRowListener(val path: TagPath) : TagChangeListener {
        val rows: MutableList<Int> = ArrayList()

        //fire off a table update for the associated rows, on the event thread that rebuilds them
        override fun tagChanged(e: TagChangeEvent?) {
            EventQueue.invokeLater {
                for (number in rows) {
                    fireTableRowsUpdated(number, number)
                }
            }
        }
    }
}
