/*
 * Menu action that opens the editor dialog's custom editor for one wrapped property, passing in
 * the panel's binding editor and target.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import com.garvozo.ignition.designer.tags.editing.TagEditController
import java.awt.event.ActionEvent

class PropertyEditorPanelTagPropEditPanelConfigureMenuForPropertyClosure(
    private val panel: PropertyEditorPanel.TagPropEditPanel,
    private val propWrapper: PropWrapper<*>,
    name: String,
) :
    BaseAction(name) {
    override fun actionPerformed(e: ActionEvent) {
        // The binding editor and target are read when the action fires, not when it is built; a
        // value of the wrong type throws ClassCastException here.
        panel.editorPanel.dialog.showCustomEditor(
            propWrapper.property,
            (panel.bindingEditor as CustomPropertyEditor),
            panel.target as TagEditController,
        )
    }
}
