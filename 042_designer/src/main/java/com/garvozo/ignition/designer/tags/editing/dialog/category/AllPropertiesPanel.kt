/*
 * Hosts the full property table together with its toolbar as one category panel, forwarding panel
 * lifecycle and editing calls to the wrapped AllPropertiesEditPanel. initPanel points that table
 * at the current controller. Closing the editor resets selection and scroll position so the next
 * opening starts at the top.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.event.TableRefreshEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent

class AllPropertiesPanel(context: DesignerContext, editParent: TagEditParent) :
    AbstractCategoryPanel(context, editParent) {

    private val editPanel = AllPropertiesEditPanel(context, editParent)

    init {
        add(editPanel.toolbar, "growx, wrap")
        // hmin 1 lets the table shrink almost to nothing rather than forcing the panel's minimum
        // height.
        add(editPanel, "hmin 1, push, grow")
    }

    override fun initPanel() {
        editPanel.target = editParent.controller
    }

    override fun onPanelHidden() {
        editPanel.stopCellEditing()
    }

    override fun onPanelSelected() {
        editPanel.updateDescription()
    }

    override fun stopEditing() {
        editPanel.stopCellEditing()
    }

    override fun cancelEdit() {
        editPanel.cancelEdit()
    }

    override fun onEditorClose() {
        editParent.detailSplitPanel.ifPresent { it.onEditorClose() }
        editPanel.clearSelection()
        editPanel.scrollToTop()
    }

    override fun handleEvent(e: TagEditorEvent) {
        // A refresh raised by this table itself is skipped, so it is not rebuilt again in response
        // to its own event.
        if (e is TableRefreshEvent && !e.isSource(editPanel)) {
            editPanel.rebuild()
        }
    }
}
