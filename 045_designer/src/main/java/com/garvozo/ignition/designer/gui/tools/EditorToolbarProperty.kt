/*
 * Delegated read-only property that ignores thisRef and returns the toolbar of the receiver given
 * at construction, which must be a PythonTextArea or the cast throws.
 */
package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.client.util.gui.VerticalToolbar
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class EditorToolbarProperty(private val receiver: Any?) : ReadOnlyProperty<Any?, VerticalToolbar> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): VerticalToolbar = (receiver as PythonTextArea).toolbar
}
