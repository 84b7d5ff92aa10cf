/*
 * Wraps a tag creator dialog in a no-argument function that, when called, queues the dialog's
 * close on the Swing event thread.
 */
package com.garvozo.ignition.designer.tags.creator

import javax.swing.SwingUtilities

internal class CloseDialogAfterCommit(private val dialog: TagCreatorDialog) : () -> Unit {
    override fun invoke() {
        SwingUtilities.invokeLater {
            dialog.closeDialog()
        }
    }
}
