/*
 * Shows one category of tag properties in a table by wrapping a CategoryEditPanel that points at
 * the editor's controller and is narrowed by a category key. A toolbar toggle drives the "desc"
 * area of the detail split panel. Lifecycle callbacks pass through to the inner panel: selecting
 * the panel refreshes the description, hiding or stopping commits the open cell, and closing
 * discards the edit and clears the selection.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.CategoryEditPanel
import com.garvozo.ignition.designer.tags.editing.event.PropertyTableModelChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import com.jidesoft.swing.JideToggleButton

class GenericCategoryPanel(c: DesignerContext, editParent: TagEditParent) : AbstractTablePanel(c, editParent) {

    /**
     * The scroll pane's border is cleared so the table sits flush inside this panel's own frame.
     */
    private val editPanel = CategoryEditPanel(context, editParent).also {
        it.pane.scrollPane.border = emptyBorder()
    }

    init {
        val descButton = JideToggleButton(null, VectorIcons.get("description")).apply {
            toolTipText = getI18n("TagEditorDialog.Description.Tooltip")
        }
        // The toggle is bound only when the parent has a detail split panel; otherwise the button
        // is still added but drives nothing.
        editParent.detailSplitPanel.ifPresent { it.bind(descButton, "desc") }

        toolbar.add(descButton)
        add(editPanel, "hmin 1, push, grow")
    }

    fun filterOn(categoryKey: String) {
        editPanel.filterKey = categoryKey
    }

    override fun initPanel() {
        editPanel.target = editParent.controller
    }

    override fun handleEvent(e: TagEditorEvent) {
        // Events raised by the inner panel are skipped, so its own edits do not make it rebuild
        // its table.
        if (e is PropertyTableModelChangedEvent && !e.isSource(editPanel)) {
            editPanel.rebuild()
        }
    }

    override fun stopEditing() {
        editPanel.stopCellEditing()
    }

    override fun cancelEdit() {
        editPanel.cancelEdit()
    }

    override fun onPanelHidden() {
        editPanel.stopCellEditing()
    }

    override fun onPanelSelected() {
        editPanel.updateDescription()
    }

    override fun onEditorClose() {
        editPanel.cancelEdit()
        editPanel.clearSelection()
    }
}
