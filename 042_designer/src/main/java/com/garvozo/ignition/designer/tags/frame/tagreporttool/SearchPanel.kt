/*
 * Lists the saved reports from vm.savedSearches in a combo box and forwards the user's actions to
 * the view model: a pick calls loadSavedSearch, the save button asks for a name and calls
 * saveSearch, and the delete button confirms and calls deleteSavedSearch. Each new list refills
 * the combo on the main dispatcher with the updating flag raised, so the refill itself loads no
 * report.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.query.TagReportSearch
import com.jidesoft.swing.JideButton
import java.awt.Component
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * The reports saved on the gateway: picking one loads its filters and columns; the buttons save
 * the current report under a name, and delete the picked one.
 */
class SearchPanel(
    scope: CoroutineScope,
    private val vm: TagReportToolViewModel,
) : JPanel(MigLayout("ins 0, fillx")) {

    private val model = DefaultComboBoxModel<TagReportSearch>()
    /**
     * While true, the combo's action listener does nothing; the model changes made in show fire
     * it, which would otherwise reload a report.
     */
    private var updating = false

    private val combo = JComboBox(model).apply {
        renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?,
                value: Any?,
                index: Int,
                isSelected: Boolean,
                cellHasFocus: Boolean,
            ): Component {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                // With nothing picked, or a value that is not a report, the "none" text shows.
                text = (value as? TagReportSearch)?.name ?: BundleUtil.i18n("TagReportToolDialog.SavedReports.None")
                return this
            }
        }
        addActionListener {
            if (!updating) {
                (selectedItem as? TagReportSearch)?.let { vm.loadSavedSearch(it) }
            }
        }
    }

    private val saveButton = JideButton(VectorIcons.get("save")).apply {
        toolTipText = BundleUtil.i18n("TagReportToolDialog.Action.SaveReport")
        addActionListener { save() }
    }

    private val deleteButton = JideButton(VectorIcons.get("delete")).apply {
        toolTipText = BundleUtil.i18n("TagReportToolDialog.Action.DeleteReport")
        addActionListener { delete() }
    }

    init {
        add(combo, "growx, pushx")
        add(saveButton)
        add(deleteButton)

        scope.launch {
            vm.savedSearches.collect { searches ->
                withContext(Dispatchers.Main) { show(searches) }
            }
        }
    }

    /**
     * Refills the list, keeping the report of the current search picked when it is among them.
     */
    private fun show(searches: List<TagReportSearch>) {
        updating = true
        // The finally block clears the flag even if filling the model throws, so later picks still
        // load.
        try {
            model.removeAllElements()
            searches.forEach { model.addElement(it) }
            // Matched by name against the current search; with no match the selection is null and
            // the combo shows the "none" text.
            model.selectedItem = searches.firstOrNull { it.name == vm.search.value.name }
        } finally {
            updating = false
        }
        // With a non-empty list and nothing picked the button stays enabled, and delete returns at
        // once.
        deleteButton.isEnabled = searches.isNotEmpty()
    }

    private fun save() {
        val current = vm.search.value.name
        // Offers the current search's name as the default text; cancelling gives null and ends the
        // save.
        val name = JOptionPane.showInputDialog(
            this,
            BundleUtil.i18n("TagReportToolDialog.SaveReport.Message"),
            current,
        ) ?: return
        if (name.isBlank()) {
            ErrorUtil.showWarning(BundleUtil.i18n("TagReportToolDialog.SaveReport.NameBlank"))
            return
        }
        // Saved trimmed, so " a " and "a" save under the same name.
        vm.saveSearch(name.trim())
    }

    private fun delete() {
        val selected = combo.selectedItem as? TagReportSearch ?: return
        val confirmed = ErrorUtil.showConfirm(
            this,
            BundleUtil.i18n("TagReportToolDialog.DeleteReport.Message", selected.name),
            BundleUtil.i18n("TagReportToolDialog.DeleteReport.Title"),
        )
        // Only an answer of true deletes.
        if (confirmed == true) {
            vm.deleteSavedSearch(selected)
        }
    }
}
