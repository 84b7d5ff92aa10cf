/*
 * Binding-button action whose icon goes into the composite editor's binding slot. Each click
 * builds a fresh popup menu, lets the parent editor fill it for the current property, and shows it
 * 16 pixels right of the clicked component.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper

import java.awt.Component

import javax.swing.Icon
import javax.swing.JPopupMenu

open class MenuEditorAction<T : PropertyConfigurationController>(
    protected var icon: Icon,
    private val editorParent: ParentConfigEditor<T>
) : CompositeEditorAction<T>() {

    override fun configure(editor: CompositeEditor<T>) {
        editor.setBindingIcon(icon)
    }

    override fun actionPerformed(owner: Component?, currentProperty: PropWrapper<*>?) {
        val menu = JPopupMenu()

        editorParent.configureMenuForProperty(menu, currentProperty)

        menu.show(owner, 16, 0)
    }

}
