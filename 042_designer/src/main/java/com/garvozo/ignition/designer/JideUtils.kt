package com.garvozo.ignition.designer

import com.jidesoft.popup.JidePopup
import com.jidesoft.swing.JideSwingUtilities
import java.awt.Component
import javax.swing.JDialog
import javax.swing.SwingUtilities

/**
 * Marks the [JidePopup] containing [popupChild] as owned by [dialog], so interacting with the popup
 * does not close it.
 */
internal fun suppressDialogClosingPopup(dialog: JDialog, popupChild: Component) {
    // getAncestorOfClass returns null when popupChild is not inside a JidePopup; the is-check then
    // skips the owner assignment.
    val popup = SwingUtilities.getAncestorOfClass(JidePopup::class.java, popupChild)
    if (popup is JidePopup) {
        // The client property goes on the dialog's first JComponent, not the dialog itself, since
        // a JDialog is not a JComponent.
        JideSwingUtilities.getFirstJComponent(dialog)?.putClientProperty("JidePopup.actualOwner", popup)
    }
}
