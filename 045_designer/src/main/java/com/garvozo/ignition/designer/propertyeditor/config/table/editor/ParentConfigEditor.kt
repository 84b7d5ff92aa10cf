/*
 * Callbacks through which the composite editor's button actions reach the table editor that owns
 * them: the current controller, cancelling editing, opening a custom editor, filling a property
 * menu and choosing a category. ConfigPropertyEditorRenderer supplies the controller and
 * cancelling, and its subclasses supply the rest.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper

import java.awt.Component

import javax.swing.JPopupMenu

interface ParentConfigEditor<T : PropertyConfigurationController> {

    val configController: T?

    fun fireEditingCanceled()

    fun customEditorOpened(owner: Component?, property: Property<*>?, editor: CustomPropertyEditor<T>)

    fun configureMenuForProperty(menu: JPopupMenu, currentProperty: PropWrapper<*>?)

    fun categorySelected(property: Property<*>?)

    fun clearProperty(property: Property<*>)

}
