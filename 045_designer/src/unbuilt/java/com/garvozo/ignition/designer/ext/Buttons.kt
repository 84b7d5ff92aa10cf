/*
 * Both overloads add a listener and return the same button, so calls can chain onto its
 * constructor.
 */
package com.garvozo.ignition.designer.ext

import java.awt.event.ActionListener
import javax.swing.JButton

fun JButton.onClick(action: () -> Unit): JButton {
    addActionListener { action() }
    return this
}

fun JButton.onClick(action: ActionListener): JButton {
    addActionListener(action)
    return this
}
