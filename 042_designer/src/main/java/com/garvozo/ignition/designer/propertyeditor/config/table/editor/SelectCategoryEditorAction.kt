/*
 * Editor action that sets the composite editor's icon to customEditorIcon when configured and,
 * when triggered, passes the wrapped property (null when no wrapper is given) to the parent
 * editor's categorySelected.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import java.awt.Component

class SelectCategoryEditorAction<T: PropertyConfigurationController>(private val editorParent: ParentConfigEditor<T>) : CompositeEditorAction<T>() {
    override fun configure(editor: CompositeEditor<T>) {
        editor.setEditorIcon(customEditorIcon)
    }

    override fun actionPerformed(owner: Component?, currentProperty: PropWrapper<*>?) {
        editorParent.categorySelected(currentProperty?.property)
    }
}
