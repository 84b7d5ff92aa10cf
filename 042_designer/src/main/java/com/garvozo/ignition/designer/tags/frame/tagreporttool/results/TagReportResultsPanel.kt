/*
 * Runs each tag search the view model requests and shows the resulting rows in a sortable table
 * whose columns follow the view model's column list. Two coroutines in the panel's scope drive it:
 * one rebuilds the table structure when the columns change, and the other runs searches, with
 * collectLatest cancelling a search still running when a new request arrives. The runner's status
 * reports go into a flow shown by the cancellable progress panel, and page reports update the
 * count label. The finished rows replace the table contents, and the columns menu edits columns by
 * writing a new list back into the view model.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool.results

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.query.AbstractTagQueryRunner
import com.garvozo.ignition.designer.tags.frame.tagreporttool.ClientTagQueryRunner
import com.garvozo.ignition.designer.tags.frame.tagreporttool.TagReportToolViewModel
import com.garvozo.ignition.designer.tags.frame.tagreporttool.category.PropertyQueryCategory
import com.jidesoft.swing.JideButton
import java.awt.Font
import javax.swing.JCheckBoxMenuItem
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.AbstractTableModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * The results of the searches the view model starts: one row per tag found, one column per
 * visible report column. Each search runs in the background through [runner] and can be cancelled;
 * a new search replaces the one still running.
 */
class TagReportResultsPanel(
    private val scope: CoroutineScope,
    private val vm: TagReportToolViewModel,
    private val runner: ClientTagQueryRunner,
) : JPanel(MigLayout("fill, wrap 1, ins 12", "[grow]", "[][grow][][]")) {

    /**
     * This stays null until the first search reports; filterNotNull keeps that initial null away
     * from the progress panel.
     */
    private val status = MutableStateFlow<AbstractTagQueryRunner.Status?>(null)

    private val tableModel = ResultsTableModel()

    private val table = JTable(tableModel).apply {
        autoCreateRowSorter = true
        fillsViewportHeight = true
        // Columns keep their own widths instead of being squeezed to fit, so the scroll pane
        // scrolls sideways when they are wide.
        autoResizeMode = JTable.AUTO_RESIZE_OFF
    }

    private val countLabel = JLabel(" ")

    private val columnsButton = JideButton(BundleUtil.i18n("TagReportToolDialog.Results.Columns"), VectorIcons.get("columns")).apply {
        addActionListener { showColumnsMenu() }
    }

    /**
     * The cancel action calls runner.cancel(); it does not cancel the coroutine running the
     * search.
     */
    private val progressPanel = CancellableProgressPanel(scope, status.filterNotNull()) { runner.cancel() }

    init {
        val title = JLabel(BundleUtil.i18n("TagReportToolDialog.Results.Title")).apply {
            font = font.deriveFont(Font.BOLD, 12f)
        }
        add(title, "split 2, growx")
        add(columnsButton, "gapleft push")
        add(JScrollPane(table), "grow, push")
        add(progressPanel, "growx")
        add(countLabel, "ax right")

        scope.launch {
            vm.columns.collect { columns ->
                withContext(Dispatchers.Main) { tableModel.setColumns(columns) }
            }
        }
        // collectLatest cancels the run of an older request once a newer one arrives.
        scope.launch {
            vm.searchRequests.collectLatest { request -> run(request) }
        }
    }

    /**
     * The table and count are cleared first. The query then runs on the IO dispatcher with the
     * provider current at that moment and the runner's default page size.
     */
    private suspend fun run(request: TagReportToolViewModel.SearchRequest) {
        withContext(Dispatchers.Main) {
            tableModel.setRows(emptyList())
            countLabel.text = " "
        }
        val query = request.query
        try {
            val rows = withContext(Dispatchers.IO) {
                runner.run(vm.provider.value, query, AbstractTagQueryRunner.DEFAULT_PAGE_SIZE, object : AbstractTagQueryRunner.Listener {
                    // This is called from the runner's thread; a MutableStateFlow can be set from
                    // any thread.
                    override fun statusChanged(newStatus: AbstractTagQueryRunner.Status) {
                        status.value = newStatus
                    }

                    override fun pageReceived(page: List<NodeDescription>, received: Int, total: Int) {
                        // Label updates are posted to the event thread without waiting, so the
                        // search thread is not held up by Swing; the total is not shown.
                        scope.launch(Dispatchers.Main) {
                            countLabel.text = BundleUtil.i18n("TagReportToolDialog.Results.Count", received)
                        }
                    }
                })
            }
            withContext(Dispatchers.Main) {
                // The final count is the size of the returned list and replaces the count last set
                // from a page.
                tableModel.setRows(rows)
                countLabel.text = BundleUtil.i18n("TagReportToolDialog.Results.Count", rows.size)
            }
        } catch (e: Exception) {
            // Any failure of the search is shown in an error dialog; the table stays empty from
            // the clearing at the start.
            withContext(Dispatchers.Main) {
                ErrorUtil.showError(BundleUtil.i18n("TagReportToolDialog.Results.Failed"), e)
            }
        }
    }

    /**
     * Check boxes for every column that can be shown, by category; a checked column not in the
     * report is added to it, unchecking hides it.
     */
    private fun showColumnsMenu() {
        // This snapshot only sets the initial check marks. The listener reads the columns again
        // when clicked, so changes made after the menu opened are kept.
        val columns = vm.columns.value
        val menu = JPopupMenu()
        PropertyQueryCategory.all.forEach { category ->
            val sub = JMenu(category.title)
            category.items.forEach { item ->
                val existing = columns.firstOrNull { it.property.name == item.property.name }
                sub.add(JCheckBoxMenuItem(item.title, existing?.visible == true).apply {
                    addActionListener {
                        val current = vm.columns.value
                        // Columns are matched by property name. A property already in the list
                        // only has its visibility changed, keeping its alias, width and position.
                        // A new one is appended as visible, with no alias and the default width.
                        val updated = if (current.any { it.property.name == item.property.name }) {
                            current.map { if (it.property.name == item.property.name) it.copy(visible = isSelected) else it }
                        } else {
                            current + item.asColumnConfig("", true, null)
                        }
                        vm.setColumns(updated)
                    }
                })
            }
            menu.add(sub)
        }
        menu.show(columnsButton, 0, columnsButton.height)
    }

    private class ResultsTableModel : AbstractTableModel() {
        private var columns: List<TagReportColumnConfig> = emptyList()
        private var rows: List<NodeDescription> = emptyList()

        fun setColumns(newColumns: List<TagReportColumnConfig>) {
            // Hidden columns are dropped here, so table column indices count only visible columns.
            // The structure change makes the JTable rebuild its column set from the model.
            columns = newColumns.filter { it.visible }
            fireTableStructureChanged()
        }

        fun setRows(newRows: List<NodeDescription>) {
            rows = newRows
            fireTableDataChanged()
        }

        override fun getRowCount(): Int = rows.size

        override fun getColumnCount(): Int = columns.size

        override fun getColumnName(column: Int): String = columns[column].title

        /**
         * Null values, and properties a row lacks, show as an empty string. Because every value is
         * returned as text, the row sorter compares strings.
         */
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? =
            valueOf(rows[rowIndex], columns[columnIndex].property)?.toString() ?: ""

        /**
         * The built-in parts of a result come from the description itself, the other properties
         * from the values the query returned.
         */
        private fun valueOf(row: NodeDescription, property: Property<*>): Any? = when (property) {
            WellKnownTagProps.Path -> row.fullPath?.toStringFull()
            WellKnownTagProps.Name -> row.name
            WellKnownTagProps.TagType -> row.objectType
            WellKnownTagProps.DataType -> row.dataType
            // Value, quality and timestamp come from the row's current value and are empty when
            // the row has none.
            WellKnownTagProps.Value -> row.currentValue?.value
            WellKnownTagProps.Quality -> row.currentValue?.quality
            WellKnownTagProps.Timestamp -> row.currentValue?.timestamp
            else -> if (row.contains(property)) row.get(property) else null
        }
    }
}
