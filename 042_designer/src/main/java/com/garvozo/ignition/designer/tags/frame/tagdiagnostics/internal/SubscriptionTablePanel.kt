package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import com.garvozo.ignition.designer.location.Location
import com.garvozo.ignition.designer.model.DesignerContext
import java.awt.Component
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.ListSelectionModel
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.tree.DefaultTreeCellRenderer
import net.miginfocom.swing.MigLayout
import org.jdesktop.swingx.JXTreeTable

/**
 * The active subscriptions of the locations selected in the location tree: a tree table of the
 * subscribing locations, with the number of rows below it.
 */
internal class SubscriptionTablePanel(context: DesignerContext) : JPanel(MigLayout("ins 0, gap 6, wrap 1, fill")) {

    /**
     * Rows start with none visible and only the root; a new SubscriptionTreeTableModel is set on
     * the table for each selection.
     */
    val treeTable = JXTreeTable(SubscriptionTreeTableModel(emptyList())).apply {
        isRootVisible = false
        showsRootHandles = true
        rowHeight = 24
        selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        tableHeader.reorderingAllowed = false
        setTreeCellRenderer(LocationCellRenderer(context))
        setDefaultRenderer(Date::class.java, TimeCellRenderer())

        // Double-click, the popup menu and the space key act on the location of the row under the
        // pointer, or of the selected row.
        val listener = LocationInteractionListener(context) { point ->
            val row = point?.let { rowAtPoint(it) } ?: selectedRow
            // rowAtPoint gives -1 for a point below the last row, the same as selectedRow with no
            // selection, and neither has a location.
            if (row == -1) {
                null
            } else {
                (getPathForRow(row)?.lastPathComponent as? SubscriptionsTreeNode.LocationItem)?.location
            }
        }
        addMouseListener(listener)
        addKeyListener(listener)
    }

    val countLabel = CountLabel("SubscriptionsCount")

    init {
        add(JScrollPane(treeTable), "push, grow")
        add(countLabel, "ax right")
        applyColumnWidths()
        // Each new tree table model brings its own columns, so the stored widths are applied to
        // them again.
        treeTable.addPropertyChangeListener("treeTableModel") { applyColumnWidths() }
    }

    /**
     * Column widths are shared by every panel: a width the user drags is kept in the column enum
     * and used for the next model.
     */
    private fun applyColumnWidths() {
        // Column index and enum ordinal line up because the model takes its column titles from the
        // enum entries in order.
        treeTable.columnModel.columns.toList().forEachIndexed { index, column ->
            column.preferredWidth = SubscriptionsTableColumns[index].width
            column.addPropertyChangeListener {
                if (it.propertyName == "width") {
                    SubscriptionsTableColumns[index].width = column.width
                }
            }
        }
    }

    /**
     * Location rows show the location's label and icon; reference map rows show their text.
     */
    private class LocationCellRenderer(private val context: DesignerContext) : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree?,
            value: Any?,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean,
        ): Component {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
            // The renderer is reused for every row, so the icon set for a location row is cleared
            // before a map entry row is drawn.
            icon = null
            when (value) {
                is SubscriptionsTreeNode.LocationItem ->
                    LocationRendererImpl.getRenderer(Location(value.location), context.impl)
                        .render(this, selected, hasFocus)

                is SubscriptionsTreeNode.SubElementItem -> text = "${value.entry.key}: ${value.entry.value}"
                is TagReferenceLocation -> text = value.toString()
            }
            return this
        }
    }

    private class TimeCellRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
            horizontalAlignment = JLabel.LEFT
            // Uses the default locale's date-time format. A null cell, as on map entry rows, shows
            // empty.
            text = (value as? Date)?.let { SimpleDateFormat.getDateTimeInstance().format(it) } ?: ""
            return this
        }
    }
}
