/*
 * Shared BindingItem for the UDT parameter bind mode, shown with the parameter icon.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.client.icons.VectorIcons
import javax.swing.Icon

val parameterItem: BindingItem = object : BindingItem("TagEditor.Alarming.PropertyBinding.Mode.UDTParam") {
    override val icon: Icon = VectorIcons.get("parameter")
}
