/*
 * Shows the row values beside the panel's tree as a JTable, with hidden columns left out of the
 * column model and a renderer fixed per model column. The constructor reads the hidden set from
 * designer preferences and then rebuilds the columns. The selection model is tied to the tree, and
 * the panel swaps it out when editing is turned off. When a cell is edited, getCellEditor picks
 * the editor from the tag's data type, and prepareEditor passes it the node's inner value.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ValueNode
import com.garvozo.ignition.client.tags.tree.node.values.ArrayValueTreeNode
import com.garvozo.ignition.client.util.gui.table.NoListSelectionModel
import com.garvozo.ignition.common.PersistentProperties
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
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableColumn
import javax.swing.DefaultCellEditor

class TagValuesTable(
    val panel: TreeTablePanel,
    model: TagValuesRowModel,
) : JTable(model) {
    /**
     * Holds model column indices, and a change only shows after createDefaultColumnsFromModel
     * rebuilds the columns, which setColumnHidden does.
     */
    private val hiddenColumns: MutableSet<Int>
    /**
     * Keyed by model index; a column with no entry gets a null renderer, so JTable falls back to
     * the default renderer for the column class.
     */
    private val renderers: MutableMap<Int, TableCellRenderer>
    private val nullSelectionModel: NoListSelectionModel
    /**
     * Both models are created once, so that setSelectionModel can swap between them.
     */
    private val selectableModel: ListTreeSelectionModel

    override fun getInsets(): Insets {
        return Insets(20, 20, 20, 20)
    }

    init {
        val designerPrefs: PersistentProperties = panel.context.designerPrefs
        // The model's column count bounds the decoded mask, so stored bits beyond the existing
        // columns are ignored.
        hiddenColumns = hiddenTagColumns(designerPrefs, panel, model.columns.size)
        // column 0 shows the value, column 1 the data type
        renderers = mutableMapOf(
            0 to ValueRenderer(panel.context),
            1 to DataTypeRenderer(),
        )
        nullSelectionModel = NoListSelectionModel()
        selectableModel = ListTreeSelectionModel(panel.tree)

        intercellSpacing = Dimension(0, 0)
        selectionModel = selectableModel
        dragEnabled = false
        tableHeader.defaultRenderer = HeaderRenderer()
        // getDefaultEditor looks up superclasses, so the Integer, Long, Float and Double lookups
        // in getCellEditor all reach this Number editor.
        setDefaultEditor(
            Number::class.java,
            NumberCellEditor().apply {
                showBorder = true
            },
        )
        // Rebuilds the columns now that hiddenColumns and renderers are set, because the call made
        // by the super constructor took the plain path.
        createDefaultColumnsFromModel()
        tableHeader.reorderingAllowed = false
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Escape clears the selection only while no cell is being edited, so the editor
                // still receives an Escape during an edit.
                if (e.keyCode == KeyEvent.VK_ESCAPE && !isEditing) clearSelection()
            }
        })
    }

    /**
     * Called by the panel's editable setter; false installs the NoListSelectionModel in place of
     * the tree-linked model.
     */
    fun setSelectionModel(editable: Boolean) {
        super.setSelectionModel(if (editable) selectableModel else nullSelectionModel)
    }

    fun isColumnHidden(col: Int): Boolean {
        return hiddenColumns.contains(col)
    }

    /**
     * Takes effect immediately, because the column model is rebuilt on every call.
     */
    fun setColumnHidden(col: Int, hidden: Boolean = true) {
        if (hidden) hiddenColumns.add(col) else hiddenColumns.remove(col)
        createDefaultColumnsFromModel()
    }

    override fun createDefaultColumnsFromModel() {
        // the JTable constructor calls this before hiddenColumns is initialized
        if (hiddenColumns == null) {
            super.createDefaultColumnsFromModel()
        } else if (model != null) {
            // Create new columns from the data model info
            val cm = this.columnModel
            // Empties the column model by removing index 0 until no columns are left.
            while (cm.columnCount > 0) {
                cm.removeColumn(cm.getColumn(0))
            }
            // Columns are added in model order and hidden ones are skipped, so view and model
            // indices can differ. For example, with {1} hidden among 3 columns, view columns 0 and
            // 1 map to model columns 0 and 2.
            for (i in 0 until model.columnCount)
                if (!hiddenColumns.contains(i)) {
                    val newColumn = TableColumn(i).apply {
                        cellRenderer = renderers[i]
                    }
                    addColumn(newColumn)
                }
        }
    }

    override fun prepareEditor(editor: TableCellEditor, row: Int, column: Int): Component {
        // Converts the view column to its model index, because hidden columns shift the view
        // indices.
        val col: Int = columnModel.getColumn(column).modelIndex
        val node: BrowseTreeNode = model.getValueAt(row, col) as BrowseTreeNode
        // A ValueNode hands the editor its inner value, which may be null, while any other node is
        // passed as it is.
        val value = if (node is ValueNode) node.value?.value else node
        // Right-aligns the text field or button of a DefaultCellEditor before it is shown.
        if (editor is DefaultCellEditor) {
            val component: Component = editor.component
            when (component) {
                is JTextField -> component.horizontalAlignment = SwingConstants.TRAILING
                is AbstractButton -> component.horizontalAlignment = SwingConstants.TRAILING
            }
        }
        return editor.getTableCellEditorComponent(this, value, isCellSelected(row, column), row, column)
    }

    /**
     * Throws IllegalArgumentException for meta nodes and folders, and returns null for nodes that
     * are not tags or whose type is not listed.
     */
    override fun getCellEditor(row: Int, column: Int): TableCellEditor? {
        val col: Int = columnModel.getColumn(column).modelIndex
        var node: BrowseTreeNode = model.getValueAt(row, col) as BrowseTreeNode
        require(!node.isMetaNode) { "Cannot edit this node." }

        // An array element node is edited with the editor of its grandparent, checked as a meta
        // node again.
        if (node is ArrayValueTreeNode) {
            node = node.parent.parent
            require(!node.isMetaNode) { "Cannot edit this parent node." }
        }

        return if (node is TagTreeNode) {
            require(node.tagType != TagObjectType.Folder) { "Cannot edit folders." }
            // Matches on componentDataType, so an array tag gets its element's editor; for
            // example, Int2 maps to Integer, which reaches the Number editor.
            when (node.info.dataType?.componentDataType) {
                DataType.Int1, DataType.Int4, DataType.Int2 -> getDefaultEditor(Int::class.javaObjectType)
                DataType.Int8 -> getDefaultEditor(Long::class.javaObjectType)
                DataType.Float4 -> getDefaultEditor(Float::class.javaObjectType)
                DataType.Float8 -> getDefaultEditor(Double::class.javaObjectType)
                DataType.String -> getDefaultEditor(String::class.java)
                DataType.Boolean -> getDefaultEditor(Boolean::class.javaObjectType)
                DataType.DateTime -> getDefaultEditor(Date::class.java)
                else -> null
            }
        } else {
            null
        }
    }
}
