/*
 * Hides the binding button of a composite editor by configuring it with no binding icon.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.PropertyConfigurationController

class BindingNonEditorAction<T : PropertyConfigurationController> : NonEditorAction<T>() {
    override fun configure(editor: CompositeEditor<T>) {
        editor.setBindingIcon(null)
    }
}
