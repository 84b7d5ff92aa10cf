package com.garvozo.ignition.designer.tags.opc

import com.jidesoft.dialog.ButtonPanel
import javax.swing.BorderFactory
import javax.swing.SwingConstants

/**
 * Button row of the tag creator dialogs: the buttons sit at the right edge, with padding between
 * them and the dialog's border. Buttons are added with [addDefaultOkButton], [addApplyButton] and
 * [addDefaultCancelButton], or with [addButton].
 */
class OpcDialogButtonPanel : ButtonPanel(SwingConstants.RIGHT) {
    init {
        // Padding is 8 pixels above and 10 on the left, bottom and right.
        border = BorderFactory.createEmptyBorder(8, 10, 10, 10)
    }
}
