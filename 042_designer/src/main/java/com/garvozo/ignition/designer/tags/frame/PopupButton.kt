package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.icons.VectorIcons
import com.jidesoft.swing.JideMenu
import com.jidesoft.swing.JideSplitButton
import java.awt.Dimension
import java.awt.Insets

/**
 * Super basic "splitbutton" style button + popup that only shows the dropdown component and sets
 * the internal button's text to null, this way we can have a large dropdown arrow inside the button.
 *
 * [iconPath] - path to the icon to use on the popup button. Uses [VectorIcons.get]
 */
internal abstract class PopupButton(iconPath: String) :
    JideSplitButton(VectorIcons.get(iconPath)),
    JideMenu.PopupMenuCustomizer {

    init {
        // Always showing the dropdown and clearing the text leaves only the large arrow, so the
        // whole button acts as the popup trigger.
        isAlwaysDropdown = true
        isFocusable = false
        text = null
        horizontalAlignment = LEFT
        margin = Insets(6, 6, 6, 6)
        preferredSize = Dimension(32, 28)

        // Subclasses supply the popup contents through the customizer callback.
        popupMenuCustomizer = this
    }
}
