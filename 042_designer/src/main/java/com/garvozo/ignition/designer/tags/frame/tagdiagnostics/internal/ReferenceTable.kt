/*
 * Shows tag references in a single-selection Swing table that users can sort. The column layout
 * comes from ReferenceTableColumns. setModel wraps every model it is given in
 * SortableReferenceModel, which sets the default sort and a comparator for each column. It also
 * ties each column's width to the width stored in the shared enum, so a width the user sets is
 * reused after a model swap. One renderer formats cells by column. Mouse and key events pass
 * through LocationInteractionListener, which is handed the primary location of the row under the
 * pointer, or of the selected row.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.designer.DesignerContextImpl
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.x
import com.garvozo.ignition.designer.location.Location
import com.jidesoft.grid.ISortableTableModel
import com.jidesoft.grid.SortableTable
import com.jidesoft.grid.SortableTableModel
import com.jidesoft.grid.ToolTipSupport
import java.awt.Component
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableModel

internal class ReferenceTable(val context: DesignerContextImpl) : SortableTable(ReferenceTableModel(emptyList())) {

    /**
     * One renderer instance serves every column. Because it is shared, it must reset its state on
     * each call, as done before the super call below.
     */
    private val cellRenderer = ReferenceTableCellRenderer()

    init {
        showHorizontalLines = false

        selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION

        autoResizeMode = JTable.AUTO_RESIZE_NEXT_COLUMN

        rowHeight = 24

        tableHeader.apply {
            // With reordering off, view column indices stay equal to enum ordinals. The listener's
            // column 0 and the lookups by column index in the renderer and comparator rely on
            // this.
            reorderingAllowed = false
            preferredSize = 100 x 24
        }

        // Mouse events resolve the row under the pointer; key events use the selected row.
        val listener = LocationInteractionListener(context) { point ->
            val row = point?.let { rowAtPoint(it) } ?: selectedRow

            // -1 means there is no row under the pointer and no selection, so the listener gets
            // null. Column 0 is Reference, whose value is the TagReference itself.
            if (row != -1) {
                val value = getValueAt(row, 0)
                (value as? TagReference)?.primaryLocation
            } else {
                null
            }
        }
        addMouseListener(listener)
        addKeyListener(listener)
    }

    override fun setModel(model: TableModel) {
        // The initial empty model from the constructor is wrapped here too, so sorting always
        // applies.
        super.setModel(SortableReferenceModel(model))

        // The auto-created columns follow enum order, so each column's index selects its
        // ReferenceTableColumns entry.
        columnModel.columns.toList().withIndex().forEach { (index, column) ->
            column.addPropertyChangeListener {
                if (it.propertyName == "width") {
                    // The enum constant is a process-wide singleton, so a width set by dragging
                    // outlives later setModel calls and applies to every ReferenceTable.
                    ReferenceTableColumns[index].width = column.width
                }
            }
            column.preferredWidth = ReferenceTableColumns[index].width
            column.cellRenderer = cellRenderer
        }
    }

    internal inner class SortableReferenceModel(
        model: TableModel,
    ) : SortableTableModel(model), ToolTipSupport {

        // By default, sort by location, then by most recent timestamp.
        init {
            sortingColumns = mutableListOf(
                ISortableTableModel.SortItem(ReferenceTableColumns.Reference.ordinal, true),
                ISortableTableModel.SortItem(ReferenceTableColumns.Time.ordinal, false),
            )
        }

        /**
         * An unsorted column starts ascending, except Time, which starts with newest first. A
         * sorted column is reversed. When the sort is extended, it is removed from the sort
         * instead, unless it is Reference, which can only be reversed.
         */
        override fun toggleSortOrder(column: Int, extend: Boolean) {
            if (!isColumnSorted(column)) {
                sortColumn(column, !extend, column != ReferenceTableColumns.Time.ordinal)
            } else {
                if (extend && column != ReferenceTableColumns.Reference.ordinal) {
                    unsortColumn(column)
                } else {
                    reverseColumnSortOrder(column)
                }
            }
        }

        /**
         * Reference sorts by the location label as rendered, so the order matches what the user
         * reads. Type compares by enum declaration order, not by its translated text. Date and
         * Long use their natural order.
         */
        override fun getComparator(column: Int): Comparator<*> =
            compareBy<Any> { cell ->
                when (ReferenceTableColumns[column]) {
                    ReferenceTableColumns.Reference -> LocationRendererImpl.getRenderer(Location((cell as TagReference).primaryLocation), context).label
                    ReferenceTableColumns.Type -> cell as TagReference.Type
                    ReferenceTableColumns.Time -> cell as Date
                    ReferenceTableColumns.Count -> cell as Long
                }
            }

        override fun getToolTipText(column: Int): String = ReferenceTableColumns[column].tooltip
    }

    inner class ReferenceTableCellRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            // Without this reset, an icon or right alignment left over from the previous cell
            // would carry into this one.
            super.text = null
            super.icon = null
            super.toolTipText = null
            super.setHorizontalAlignment(JLabel.LEFT)

            // The super call applies selection colours and sets text from toString. The branches
            // below then overwrite that text.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)

            when (ReferenceTableColumns[column]) {
                ReferenceTableColumns.Reference -> {
                    (value as? TagReference)?.let {
                        LocationRendererImpl.getRenderer(Location(it.primaryLocation), context)
                            .render(this, isSelected, hasFocus)
                    }
                }

                ReferenceTableColumns.Time -> {
                    (value as? Date)?.let {
                        // Uses the default locale's default date-time style.
                        text = SimpleDateFormat.getDateTimeInstance().format(it)
                    }
                }

                ReferenceTableColumns.Type -> {
                    (value as? TagReference.Type)?.let {
                        // The translation key ends with the Type constant's name.
                        text = getI18n("TagDiagnostics.Tab.ReferenceLog.Columns.Type.${it.name}")
                    }
                }

                ReferenceTableColumns.Count -> {
                    // A null count shows as blank. The right alignment lasts only for this cell
                    // because it is reset above.
                    text = value?.toString() ?: ""
                    setHorizontalAlignment(JLabel.RIGHT)
                }
            }

            return this
        }
    }
}
