/*
 * Placeholder action that clears the composite editor's editor icon and ignores clicks; the
 * renderer shares one instance across rows with no editor.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper

import java.awt.Component

open class NonEditorAction<T : PropertyConfigurationController> : CompositeEditorAction<T>() {

    override fun configure(editor: CompositeEditor<T>) {
        editor.setEditorIcon(null)
    }

    override fun actionPerformed(owner: Component?, currentProperty: PropWrapper<*>?) {}

}
