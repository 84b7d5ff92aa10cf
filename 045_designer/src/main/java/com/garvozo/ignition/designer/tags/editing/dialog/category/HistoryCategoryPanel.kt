/*
 * Shows the history category, where every history property except the enable flag stays read-only
 * until history is enabled on the target. HistoryEditPanel fixes its filter to the history key.
 * When it lists properties, it asks the model which ones apply as if history were already on, so
 * the full set stays visible while locked. Lifecycle callbacks from AbstractTablePanel go straight
 * to it, and closing the editor also scrolls it back to the top.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.config.BasicBoundPropertySet
import com.garvozo.ignition.common.config.DescriptiveProperty
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.CategoryEditPanel
import com.garvozo.ignition.designer.tags.editing.event.PropertyTableModelChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import com.jidesoft.swing.JideToggleButton

class HistoryCategoryPanel(c: DesignerContext, p: TagEditParent) : AbstractTablePanel(c, p) {

    private val editPanel: HistoryEditPanel = HistoryEditPanel(c, p)

    init {
        val descButton = JideToggleButton(null, VectorIcons.get("description")).apply {
            toolTipText = getI18n("TagEditorDialog.Description.Tooltip")
        }
        // The toggle is bound only when a detail split panel exists; otherwise the button does
        // nothing.
        editParent.detailSplitPanel.ifPresent { it.bind(descButton, "desc") }
        toolbar.add(descButton)
        add(editPanel, "hmin 1, push, grow")
    }

    override fun initPanel() {
        editPanel.target = editParent.controller
    }

    override fun handleEvent(e: TagEditorEvent) {
        // Skipping events raised by the inner panel keeps its own edits from triggering a rebuild.
        if (e is PropertyTableModelChangedEvent && !e.isSource(editPanel)) {
            editPanel.rebuild()
        }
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
        editPanel.scrollToTop()
    }

    override fun stopEditing() {
        editPanel.stopCellEditing()
    }

    override fun cancelEdit() {
        editPanel.cancelEdit()
    }

    private class HistoryEditPanel(c: DesignerContext, editParent: TagEditParent) :
        CategoryEditPanel(c, editParent) {

        init {
            pane.scrollPane.border = emptyBorder()
            filterKey = WellKnownTagProps.categoryKey("history")
        }

        /**
         * A missing controller or target, or an unset flag, makes this false because the
         * comparison is against true.
         */
        val historyCurrentlyEnabled: Boolean
            get() = editParent.controller?.target?.getOrDefault(WellKnownTagProps.HistoryEnabled) == true

        /**
         * The enable flag stays editable so that history can be switched on; every property must
         * still pass the base check.
         */
        override fun isPropertyMutable(target: TagEditController?, prop: Property<*>?): Boolean =
            (prop == WellKnownTagProps.HistoryEnabled || historyCurrentlyEnabled) &&
                super.isPropertyMutable(target, prop)

        override fun getPropertiesForTarget(): Collection<Property<*>> {
            // With no controller set, the table lists nothing.
            val target = target ?: return emptyList()

            // The flag is forced on in a separate set built from the target's values, not on the
            // target itself. For example, if HistoryEnabled is false, properties that apply only
            // when history is on are still returned and shown locked.
            val dummyProps = BasicBoundPropertySet().apply {
                merge(target.target)
                set(WellKnownTagProps.HistoryEnabled, true)
            }
            return target.model
                .getApplicableProperties(dummyProps)
                .filter {
                    // only show this category
                    val property = it as? DescriptiveProperty
                    // Properties that are not DescriptiveProperty, or that have no category,
                    // compare null against the key and are dropped.
                    property?.category?.key == filterKey
                }
        }
    }
}
