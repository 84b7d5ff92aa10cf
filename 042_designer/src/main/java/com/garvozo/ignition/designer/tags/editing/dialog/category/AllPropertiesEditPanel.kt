/*
 * Provides the full property table of the tag editor, with its toolbar taken out of the pane so
 * the enclosing panel can place it separately. The pane it creates replaces the description-toggle
 * action's button with a toggle button and keeps it in descButton. When the editor has a detail
 * split panel, that button is bound to it under the key "desc". Property edits become
 * CustomPropertyChangedEvent or PropertyChangedEvent on the edit parent, and changes that affect
 * other properties rebuild the model.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.propertyeditor.config.table.ConfigPropertyTable
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.TagPropertyEditPanel
import com.garvozo.ignition.designer.tags.editing.event.CustomPropertyChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.PropertyChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.PropertyTableModelChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import com.jidesoft.swing.JideButton
import com.jidesoft.swing.JideToggleButton
import javax.swing.Action
import javax.swing.JComponent

internal class AllPropertiesEditPanel(
    context: DesignerContext,
    val editParent: TagEditParent,
) : TagPropertyEditPanel(context, editParent) {

    val toolbar: JComponent

    init {
        toolbar = pane.toolBar
        pane.remove(toolbar)

        // This reads descButton, so createButton must already have run for the description-toggle
        // action before this init block, or the lateinit access throws.
        editParent.detailSplitPanel.ifPresent { dsp ->
            dsp.bind(descButton, "desc")
        }

    }

    override fun createPane(table: ConfigPropertyTable): TagPropertyPane {
        return object : TagPropertyPane(table) {
            /**
             * Only the description-toggle action gets the toggle button; every other action keeps
             * the default button.
             */
            override fun createButton(a: Action?): JideButton {
                return if (a == getAction(ACTION_TOGGLE_DESCRIPTION)) {
                    JideToggleButton(
                        null as String?,
                        VectorIcons.get("description"),
                    ).also { descButton = it }
                } else {
                    super.createButton(a)
                }
            }
        }
    }

    lateinit var descButton: JideButton

    override fun evaluateModelForPropertyChange(prop: Property<*>?) {
        val affectedProps = target.model.getAffectedProperties(prop)
        val changed = affectedProps?.isNotEmpty() == true

        if (changed) {
            rebuildModel()
            editParent.fireEvent(PropertyTableModelChangedEvent(this))
        }
    }

    /**
     * A custom property's event carries only the source panel; any other property's event also
     * names the property.
     */
    override fun onPropertyChanged(prop: Property<*>?) {
        super.onPropertyChanged(prop)
        editParent.fireEvent(
            if (isCustomProperty(prop)) {
                CustomPropertyChangedEvent(this)
            } else {
                PropertyChangedEvent(this, prop)
            },
        )
    }

    fun rebuild() = rebuildModel()

    fun clearSelection() = table.clearSelection()
    /**
     * Setting the vertical scroll bar to 0 shows the first rows of the table.
     */
    fun scrollToTop() {
        pane.scrollPane.verticalScrollBar.value = 0
    }

    fun updateDescription() {
        (pane as? TagPropertyPane)?.updateDescription()
    }
}
