/*
 * Adjusts popup windows from the text area. Description windows implementing DescWindowCallback
 * have a toolbar hidden. Windows whose class is exactly JWindow, not a subclass, get a label
 * recoloured.
 */
package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.client.IgnitionLookAndFeel
import javax.swing.JLabel
import javax.swing.JToolBar
import javax.swing.JWindow
import org.fife.ui.autocomplete.DescWindowCallback
import org.fife.ui.rsyntaxtextarea.PopupWindowDecorator

class PopupDecorator : PopupWindowDecorator() {
    override fun decorate(window: JWindow) {
        when {
            // The search is depth-first over the content pane, so only the first toolbar found is
            // hidden. If none is found, nothing changes.
            window is DescWindowCallback -> {
                window.contentPane.traverseChildren().firstOrNull {
                    it is JToolBar
                }?.isVisible = false
            }
            // plain JWindow instances: recolor the inner label
            window.javaClass == JWindow::class.java -> {
                window.contentPane.traverseChildren().firstOrNull {
                    it is JLabel
                }?.foreground = IgnitionLookAndFeel.Colors.Base100
            }
        }
    }
}
