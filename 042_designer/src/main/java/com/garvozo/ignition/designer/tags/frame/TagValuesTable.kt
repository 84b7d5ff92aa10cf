/*
 * Shows tag values and data types in a table that sits with the tag tree, taking rows from
 * TagValuesRowModel and taking selection from a model bound to that tree. A set of hidden model
 * columns is loaded from designer prefs, and every column rebuild skips those indices and attaches
 * a per-column renderer. Editing goes through getCellEditor, which picks a Java class from the
 * tag's data type and resolves it with getDefaultEditor. prepareEditor then turns the cell's node
 * into the value the editor receives. The panel swaps selection models to turn selection on or
 * off.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ValueNode
import com.garvozo.ignition.client.tags.tree.node.values.ArrayValueTreeNode
import com.garvozo.ignition.client.util.gui.table.NoListSelectionModel
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.tree.ValueRenderer
import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode
import com.garvozo.ignition.designer.tags.tree.treetable.DataTypeRenderer
import com.garvozo.ignition.designer.tags.tree.treetable.HeaderRenderer
import com.garvozo.ignition.designer.util.NumberCellEditor

import java.awt.Component
import java.awt.Dimension
import java.awt.Insets
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.util.Date

import javax.swing.AbstractButton
import javax.swing.DefaultCellEditor
import javax.swing.JTextField
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableColumn

class TagValuesTable(val panel: TreeTablePanel, model: TagValuesRowModel) : JTable(model) {

    private val dateEditor by lazy { DateCellEditor() }

    /**
     * Holds model column indices; with no saved pref only column 1 is hidden. As a Kotlin property
     * it is still null while the JTable constructor runs, which createDefaultColumnsFromModel
     * checks for.
     */
    private val hiddenColumns = hiddenTagColumns(panel.context.designerPrefs, panel, model.columns.size)
    /**
     * Keyed by model index: 0 is the value column and 1 the data type column. Other columns get a
     * null renderer, so JTable falls back to its default for the column class.
     */
    private val renderers: MutableMap<Int, TableCellRenderer> = mutableMapOf(
        0 to ValueRenderer(panel.context),
        1 to DataTypeRenderer(),
    )

    private val nullSelectionModel = NoListSelectionModel()
    /**
     * Installed while editable; nullSelectionModel replaces it when editing is turned off.
     */
    private val selectableModel = ListTreeSelectionModel(panel.tree)

    init {
        intercellSpacing = Dimension(0, 0)
        selectionModel = selectableModel

        dragEnabled = false
        tableHeader.defaultRenderer = HeaderRenderer()
        // JTable looks up default editors by class and then by superclass, so the Integer, Long,
        // Float and Double classes chosen in getCellEditor all resolve to this editor.
        setDefaultEditor(Number::class.java, NumberCellEditor().apply { showBorder = true })

        // Rebuilds the columns now that hiddenColumns is set; the build during the superclass
        // constructor included every model column.
        createDefaultColumnsFromModel()
        tableHeader.reorderingAllowed = false

        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ESCAPE) {
                    // Escape while an editor is open is left to the editor; otherwise it drops the
                    // selection.
                    if (!isEditing) {
                        clearSelection()
                    }
                }
            }
        })
    }

    override fun getInsets() = Insets(20, 20, 20, 20)

    fun setSelectionModel(editable: Boolean) {
        super.setSelectionModel(if (editable) selectableModel else nullSelectionModel)
    }

    fun isColumnHidden(col: Int) = hiddenColumns.contains(col)
    fun setColumnHidden(col: Int, hidden: Boolean = true) {
        if (hidden) hiddenColumns.add(col)
        else hiddenColumns.remove(col)
        // The change is not written to prefs here; hiddenFlag gives the current set as a bitmask.
        createDefaultColumnsFromModel()
    }

    override fun createDefaultColumnsFromModel() {
        // This is called during the superclass constructor... which is somewhat problematic given we
        // need to access context for prefs...
        val hidden = hiddenColumns
        if (hidden == null) {
            super.createDefaultColumnsFromModel()
        } else {
            // Remove any current columns
            val model = model ?: return
            val cm = columnModel
            while (cm.columnCount > 0) {
                cm.removeColumn(cm.getColumn(0))
            }

            // Create new columns from the data model info
            for (i in 0 until model.columnCount) {
                // Columns keep their model index, so with column 1 hidden the view shows model
                // columns 0, 2, 3 and so on, and callers must convert view indices.
                if (i !in hidden) {
                    val newColumn = TableColumn(i)
                    newColumn.cellRenderer = renderers[i]
                    addColumn(newColumn)
                }
            }
        }
    }

    override fun prepareEditor(editor: TableCellEditor, row: Int, column: Int): Component {
        val columnModelIndex = columnModel.getColumn(column).modelIndex

        val node = model.getValueAt(row, columnModelIndex) as BrowseTreeNode
        // For a Date the editor gets the node itself rather than the Date. Other value nodes pass
        // their raw value, which may be null, and non-value nodes pass the node.
        val value = when (node) {
            is ValueNode -> if (node.value?.value is Date) node else node.value?.value
            else -> node
        }

        // String and Boolean cells use JTable's stock text field and checkbox editors, so both are
        // aligned to the trailing edge here.
        if (editor is DefaultCellEditor) {
            val comp = editor.component
            if (comp is JTextField) {
                comp.horizontalAlignment = SwingConstants.TRAILING
            }
            else if (comp is AbstractButton) {
                comp.horizontalAlignment = SwingConstants.TRAILING
            }
        }
        
        return editor.getTableCellEditorComponent(this, value, isCellSelected(row, column), row, column)
    }

    override fun getCellEditor(row: Int, column: Int): TableCellEditor? {
        val modelCol = convertColumnIndexToModel(column)
        var node = model.getValueAt(row, modelCol) as BrowseTreeNode
        var dataType = node.info.dataType

        // Meta nodes and folders throw instead of returning null, so the exception propagates out
        // of the edit attempt.
        if (node.isMetaNode)
            throw IllegalArgumentException("Cannot edit this node.")
        else if (node is ArrayValueTreeNode) {
            // array element.. we need to check type of parent object instead
            val parent = node.parent.parent
            if (parent.isMetaNode)
                throw IllegalArgumentException("Cannot edit this parent node.")

            if (parent.info.dataType != DataType.DataSet) dataType = parent.info.dataType.componentDataType
            node = parent
        }

        return if (node is TagTreeNode) {
            if (node.tagType == TagObjectType.Folder)
                throw IllegalArgumentException("Cannot edit folders.")

            // An unsupported type returns null from getCellEditor itself, leaving the cell with no
            // editor. For example, Int8 maps to Long, which resolves to the Number editor.
            val cl = when (dataType) {
                DataType.Int1, DataType.Int4, DataType.Int2 -> Int::class.javaObjectType
                DataType.Int8 -> Long::class.javaObjectType
                DataType.Float4 -> Float::class.javaObjectType
                DataType.Float8 -> Double::class.javaObjectType
                DataType.String, DataType.Document -> String::class.java
                DataType.Boolean -> Boolean::class.javaObjectType
                DataType.DateTime -> Date::class.java
                else -> return null
            }

            getDefaultEditor(cl)
        } else null
    }

    /**
     * Date is routed to the lazily built DateCellEditor; every other class uses JTable's class
     * lookup, including the Number editor set in init.
     */
    override fun getDefaultEditor(columnClass: Class<*>?): TableCellEditor =
        if (columnClass == Date::class.java) dateEditor
        else super.getDefaultEditor(columnClass)
}
