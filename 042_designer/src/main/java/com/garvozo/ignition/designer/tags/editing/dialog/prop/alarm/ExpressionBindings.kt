/*
 * Shared BindingItem for the Expression bind mode, shown with the expressions icon and preselected
 * by the frame.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.client.icons.VectorIcons
import javax.swing.Icon

val expressionItem: BindingItem = object : BindingItem("TagEditor.Alarming.PropertyBinding.Mode.Expression") {
    override val icon: Icon = VectorIcons.get("expressions")
}
