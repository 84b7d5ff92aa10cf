/*
 * Helpers that wrap a lambda in a BaseAction keyed by an Actions.* bundle name, build a JButton
 * around it, add it to a JIDE ButtonPanel and return the button. The OK and Cancel variants also
 * register themselves on the dialog.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.util.action.BaseAction
import com.jidesoft.dialog.ButtonPanel
import com.jidesoft.dialog.StandardDialog
import java.awt.event.ActionEvent
import javax.swing.JButton

fun addDefaultOkButton(dialog: StandardDialog, panel: ButtonPanel, action: (ActionEvent) -> Unit) =
    object : BaseAction("Actions.OK") {
        override fun actionPerformed(e: ActionEvent) = action(e)
    }.let { okButton ->
        JButton(okButton).apply {
            panel.addButton(this, "AFFIRMATIVE")
            // Both the dialog's default action and the root pane's default button are set, so
            // Enter activates OK.
            dialog.defaultAction = okButton
            dialog.rootPane.defaultButton = this
        }
    }

fun addDefaultCancelButton(dialog: StandardDialog, panel: ButtonPanel, action: (ActionEvent) -> Unit) =
    object : BaseAction("Actions.Cancel") {
        override fun actionPerformed(e: ActionEvent) = action(e)
    }.let { cancelButton ->
        JButton(cancelButton).apply {
            panel.addButton(this, "CANCEL")
            dialog.setDefaultCancelAction(cancelButton)
        }
    }

fun addApplyButton(panel: ButtonPanel, action: (ActionEvent) -> Unit) =
    object : BaseAction("Actions.Apply") {
        override fun actionPerformed(e: ActionEvent) =
            action(e)
    }.let { applyButton ->
        JButton(applyButton).also { j -> panel.addButton(j, "AFFIRMATIVE") }
    }
