/*
 * Editor-button action for category properties: it shows the shared customEditorIcon, and on a
 * click reports the unwrapped current property, or null, to the parent's categorySelected.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper

import java.awt.Component

class SelectCategoryEditorAction<T : PropertyConfigurationController>(private val editorParent: ParentConfigEditor<T>)
    : CompositeEditorAction<T>() {

    override fun configure(editor: CompositeEditor<T>) {
        editor.setEditorIcon(customEditorIcon)
    }

    override fun actionPerformed(owner: Component?, currentProperty: PropWrapper<*>?) {
        editorParent.categorySelected(currentProperty?.property)
    }
}
