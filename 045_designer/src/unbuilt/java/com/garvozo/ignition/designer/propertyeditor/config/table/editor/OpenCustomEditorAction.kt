/*
 * Editor-button action that shows the given icon, or the shared customEditorIcon when none was
 * passed. On a click it hands the clicked component, the unwrapped property (null if there is
 * none) and its custom editor to the parent's customEditorOpened.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper

import java.awt.Component

import javax.swing.Icon

class OpenCustomEditorAction<T : PropertyConfigurationController> constructor(
    private val editorParent: ParentConfigEditor<T>,
    var editor: CustomPropertyEditor<T>,
    private val icon: Icon? = null
) : CompositeEditorAction<T>() {

    override fun configure(editor: CompositeEditor<T>) {
        editor.setEditorIcon(icon ?: customEditorIcon)
    }

    override fun actionPerformed(owner: Component?, currentProperty: PropWrapper<*>?) {
        editorParent.customEditorOpened(owner, currentProperty?.property, editor)
    }

}
