/*
 * Swing helpers: builders that construct a component, apply the caller's lambda to it and return
 * it, plus a typed ancestor lookup.
 */
package com.garvozo.ignition.designer.ext

import java.awt.Component
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.SwingUtilities
import net.miginfocom.swing.MigLayout

inline fun <reified T : Component> Component.findAncestor(block: (T).() -> Unit = { }): T? {
    // Walks up the parent chain; block runs only when an ancestor of type T exists, and null is
    // returned otherwise.
    return (SwingUtilities.getAncestorOfClass(T::class.java, this) as? T)
        ?.also { block(it) }
}

fun jPanel(
    layoutConstraints: String = "ins 0, fill",
    colConstraints: String = "",
    rowConstraints: String = "",
    content: JPanel.() -> Unit = {}
): JPanel {
    // By default the layout has zero insets and fills its space.
    return JPanel(MigLayout(layoutConstraints, colConstraints, rowConstraints))
        .also { it.content() }
}

fun checkBox(
    text: String? = null,
    icon: Icon? = null,
    content: JCheckBox.() -> Unit = {}
): JCheckBox {
    return JCheckBox(text, icon).also { it.content() }
}
