/*
 * Delegate holding a panel's ExtensionFunctionDescriptor. After each assignment it fires a change
 * event named after the delegated property, with the old and new values, and then has the panel
 * render the new value.
 */
package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ObservableDescriptorProperty(
    initialValue: ExtensionFunctionDescriptor?,
    private val panel: ExtensionFunctionPanel,
) : ObservableProperty<ExtensionFunctionDescriptor?>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: ExtensionFunctionDescriptor?,
        newValue: ExtensionFunctionDescriptor?,
    ) = with(panel) {
        fireDescriptorChange(property.name, oldValue, newValue)
        render(newValue)
    }
}
