/*
 * Base for icon-only split buttons that always act as drop-downs and register themselves as their
 * own popup customizer, so subclasses fill the menu in customize.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.icons.VectorIcons
import com.jidesoft.swing.JideMenu
import com.jidesoft.swing.JideSplitButton
import java.awt.Dimension
import java.awt.Insets
import javax.swing.SwingConstants

abstract class PopupButton(iconPath: String) :
    JideSplitButton(VectorIcons[iconPath]),
    JideMenu.PopupMenuCustomizer {

    init {
        isAlwaysDropdown = true
        isFocusable = false
        text = null
        horizontalAlignment = SwingConstants.LEFT
        margin = Insets(6, 6, 6, 6)
        preferredSize = Dimension(32, 28)
        popupMenuCustomizer = this
    }
}
