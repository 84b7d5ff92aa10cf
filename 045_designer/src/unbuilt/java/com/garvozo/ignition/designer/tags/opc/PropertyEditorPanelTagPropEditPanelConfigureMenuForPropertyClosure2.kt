/*
 * Menu action that cancels any edit in progress, removes the wrapped property from the
 * controller's target, then notifies the wrapper of the change.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import java.awt.event.ActionEvent

class PropertyEditorPanelTagPropEditPanelConfigureMenuForPropertyClosure2(
    private val panel: PropertyEditorPanel.TagPropEditPanel,
    private val propWrapper: PropWrapper<*>,
    name: String,
) :
    BaseAction(name) {
    override fun actionPerformed(e: ActionEvent) {
        panel.cancelEdit()

        // A null controller throws NullPointerException here, after cancelEdit has already run.
        panel.editorPanel.controller!!.target.remove(propWrapper.property)
        propWrapper.onValueChange()
    }
}
