package com.garvozo.ignition.designer

import com.jidesoft.popup.JidePopup
import com.jidesoft.swing.JideSwingUtilities
import java.awt.Component
import javax.swing.JDialog
import javax.swing.SwingUtilities

/**
 * JideSoft closes popups when dialogs appear elsewhere in the system. This binds the dialog to the
 * JidePopup containing [popupChild], so that showing the dialog does not close that popup.
 *
 * Call this method before showing the dialog.
 */
fun suppressDialogClosingPopup(dialog: JDialog, popupChild: Component) {
    (SwingUtilities.getAncestorOfClass(JidePopup::class.java, popupChild) as? JidePopup)?.let {
        // If popupChild is not inside a JidePopup, or the dialog has no JComponent, nothing is set
        // and showing the dialog may still close the popup.
        JideSwingUtilities.getFirstJComponent(dialog)?.putClientProperty("JidePopup.actualOwner", it)
    }
}
