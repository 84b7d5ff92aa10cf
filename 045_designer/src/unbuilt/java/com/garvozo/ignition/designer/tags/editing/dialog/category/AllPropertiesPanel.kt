/*
 * Category tab that hosts an AllPropertiesEditPanel, with the panel's detached toolbar placed
 * above it. The tab's lifecycle calls are forwarded to the edit panel, and on initPanel the
 * table's target is set to the edit parent's controller.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.DetailSplitPanel
import com.garvozo.ignition.designer.tags.editing.event.TableRefreshEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent

class AllPropertiesPanel(context: DesignerContext, editParent: TagEditParent) :
    AbstractCategoryPanel(context, editParent) {
    
    private val editPanel = AllPropertiesEditPanel(context, editParent)
    
    init {
        add(editPanel.toolbar, "growx, wrap")
        // hmin 1 lets the table shrink to almost no height instead of holding the dialog at its
        // minimum size.
        add(editPanel, "hmin 1, push, grow")
    }
    
    override fun initPanel() {
        // The nullable cast passes null through, but a non-null controller of another type throws
        // ClassCastException.
        editPanel.target = editParent.controller as PropertyConfigurationController?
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
        editParent.detailSplitPanel.ifPresent(DetailSplitPanel::onEditorClose)
        editPanel.clearSelection()
        editPanel.scrollToTop()
    }
    
    override fun handleEvent(e: TagEditorEvent) {
        if (e is TableRefreshEvent) {
            // Rebuilds only for refresh events from other sources; a refresh the edit panel raised
            // itself is ignored.
            if (!e.isSource(editPanel)) {
                editPanel.rebuild()
            }
        }
    }
}
