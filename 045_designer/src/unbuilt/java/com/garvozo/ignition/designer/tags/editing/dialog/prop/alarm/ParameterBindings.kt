/*
 * Defines the UDT parameter binding-mode choice, labelled by its localization key, using the
 * parameter icon.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.client.icons.VectorIcons
import javax.swing.Icon

val parameterItem = object : BindingItem("TagEditor.Alarming.PropertyBinding.Mode.UDTParam") {
    private val icon: Icon = VectorIcons.get("parameter")

    override fun getIcon(): Icon = icon
}
