package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import java.awt.Component
import javax.swing.Icon

/**
 * An editor for a particular configuration property whose only purpose
 * is to display an icon button which opens a full view config editor for this property.
 * @param icon an optional icon to display for the action
 */
class OpenCustomEditorAction<T : PropertyConfigurationController>(
    private val editorParent: ParentConfigEditor<T>,
    var editor: CustomPropertyEditor<T>,
    private val icon: Icon? = null,
) : CompositeEditorAction<T>() {
    /**
     * Falls back to the custom editor icon when no icon was given.
     */
    override fun configure(editor: CompositeEditor<T>) {
        // Called when this action is assigned to a composite editor, so the editor button becomes
        // visible with this icon.
        editor.setEditorIcon(icon ?: customEditorIcon)
    }

    override fun actionPerformed(owner: Component?, currentProperty: PropWrapper<*>?) {
        // Passes only the wrapped property, so a null wrapper reaches the parent as a null
        // property.
        editorParent.customEditorOpened(owner, currentProperty?.property, editor)
    }
}
