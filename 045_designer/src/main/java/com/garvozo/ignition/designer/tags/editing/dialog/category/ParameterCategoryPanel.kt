/*
 * Edits a tag's parameters with a ParameterEditPanel that writes the whole parameter set back to
 * the target on every change and marks the editor modified. initPanel loads the Parameters
 * property and then replaces the panel's content. An intersection of tags gets a shared notice
 * instead of the editor. Every end-of-edit callback, cancel included, only stops the active edit.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.common.config.PropertyValue
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.propeditors.parameters.ParameterEditPanel
import javax.swing.JPanel

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.jPanel

import javax.swing.JLabel

class ParameterCategoryPanel(context: DesignerContext, parentEditor: TagEditParent) :
    AbstractCategoryPanel(context, parentEditor) {

    private val editPanel: ParamEditPanel = ParamEditPanel()

    override fun initPanel() {
        // The editor is loaded before the intersection check, so it is prepared even when the
        // notice is shown instead.
        editPanel.initialize(editParent.controller, WellKnownTagProps.Parameters)
        editPanel.setEditParent(editParent)
        editParent.controller?.takeIf {
            it.isIntersection
        }?.let {
            // A null controller also falls through to the elvis branch, so the editor is shown.
            show(intersectionUnsupportedPanel)
        } ?: show(editPanel)
    }

    private fun show(panel: JPanel) {
        // Clearing first leaves exactly one child after repeated initPanel calls.
        removeAll()
        add(panel, "push, grow")
    }

    override fun onPanelHidden() {
        editPanel.stopEditing()
    }

    override fun stopEditing() {
        editPanel.stopEditing()
    }

    override fun onEditorClose() {
        editPanel.stopEditing()
    }

    override fun cancelEdit() {
        editPanel.stopEditing()
    }

    private inner class ParamEditPanel : ParameterEditPanel() {
        override fun onModify() {
            // The full set replaces the Parameters value each time. When there is no target,
            // nothing is written, yet markModified still runs.
            this@ParameterCategoryPanel.editParent.target?.set(PropertyValue(WellKnownTagProps.Parameters, propertySet))
            this@ParameterCategoryPanel.editParent.markModified()
        }

        fun stopEditing() {
            stopEdit()
        }
    }
}

/**
 * Built once as a top-level value, so every ParameterCategoryPanel shares this same instance.
 */
internal val intersectionUnsupportedPanel: JPanel = jPanel {
    // The HTML prefix lets the label center its text across wrapped lines.
    JLabel("<html><body style=\"text-align: center;\">" + getI18n("TagEditor.Parameters.IntersectionUnsupported")).also {
        it.font = it.font.deriveFont(14F)
        it.foreground = IgnitionLookAndFeel.Colors.Base900
        add(it, "align 50% 50%")
    }
}
