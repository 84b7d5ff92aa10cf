/*
 * Defines the expression binding-mode choice, labelled by its localization key, with the
 * expressions icon loaded once.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.client.icons.VectorIcons
import javax.swing.Icon

val expressionItem = object : BindingItem("TagEditor.Alarming.PropertyBinding.Mode.Expression") {
    private val icon: Icon = VectorIcons.get("expressions")

    override fun getIcon(): Icon = icon

}
