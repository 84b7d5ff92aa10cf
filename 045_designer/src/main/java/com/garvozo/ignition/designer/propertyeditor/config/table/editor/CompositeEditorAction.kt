/*
 * Contract for a composite editor's button actions: configure runs as soon as the action is
 * assigned to the editor, and actionPerformed runs on each click with the clicked component and
 * the current property.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import java.awt.Component

abstract class CompositeEditorAction<T : PropertyConfigurationController> {
    abstract fun configure(editor: CompositeEditor<T>)

    abstract fun actionPerformed(
        owner: Component?,
        currentProperty: PropWrapper<*>?,
    )
}
