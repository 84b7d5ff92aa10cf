package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.util.gui.ErrorUtil
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Closing the window goes through [TagCreatorDialog.closeDialog], so unsaved changes are confirmed.
 * Once the dialog is gone, the error dialogs get back the always-on-top setting they had before it
 * opened.
 */
internal class TagCreatorDialogWindowListener(
    private val alwaysOnTop: Boolean,
    private val dialog: TagCreatorDialog,
) : WindowAdapter() {
    /**
     * Runs when the window system asks to close the dialog; the dialog stays open unless
     * closeDialog hides it.
     */
    override fun windowClosing(e: WindowEvent?) {
        dialog.closeDialog()
        // A declined confirmation keeps the dialog open, and with it the forced setting.
        if (!dialog.isVisible) {
            ErrorUtil.errorSetAlwaysOnTop(alwaysOnTop)
        }
    }

    /**
     * Also covers disposal by paths other than the close request; restoring the same value twice
     * changes nothing.
     */
    override fun windowClosed(e: WindowEvent?) {
        ErrorUtil.errorSetAlwaysOnTop(alwaysOnTop)
    }
}
