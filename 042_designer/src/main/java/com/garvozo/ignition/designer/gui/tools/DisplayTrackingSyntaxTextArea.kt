/*
 * Extends RSyntaxTextArea with display tracking, theme switching and wheel zoom. Every constructor
 * registers the same hierarchy-bounds listener, which compares the device ID against displayId
 * (seeded in addNotify) and re-sets the font on a change, and enables wheel events so
 * processMouseWheelEvent runs. currentTheme and setEnabled both go through apply, which applies a
 * theme and then rebuilds the syntax scheme at the current font size; zooming rebuilds the scheme
 * the same way through the private clone.
 */
package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.common.gui.NamedTheme
import java.awt.AWTEvent
import java.awt.Font
import java.awt.event.HierarchyBoundsAdapter
import java.awt.event.HierarchyEvent
import java.awt.event.MouseWheelEvent
import javax.swing.text.StyleContext
import kotlin.math.roundToInt
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea
import org.fife.ui.rsyntaxtextarea.Style
import org.fife.ui.rsyntaxtextarea.SyntaxScheme

/**
 * An RSyntaxTextArea that keeps track of the display its component is currently shown on. When the component moves
 * to a different display, the current font is re-applied.
 *
 * Control or Meta + mouse wheel zooms the font in or out; unmodified wheel events are passed on to the parent.
 */
open class DisplayTrackingSyntaxTextArea : RSyntaxTextArea {

    /**
     * ID string of the graphics device last seen; null until addNotify or an ancestor move records
     * one.
     */
    private var displayId: String? = null

    var currentTheme: NamedTheme = NamedTheme.Default
        set(value) {
            // The new value is applied before the field is stored, and this happens whether or not
            // the area is enabled.
            apply(value)
            field = value
        }

    constructor() : super() {
        addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
            override fun ancestorMoved(e: HierarchyEvent) {
                val currentDisplay = e.component.graphicsConfiguration
                    ?.device
                    ?.iDstring
                if (currentDisplay != displayId) {
                    displayId = currentDisplay
                    // Reassigning the same font runs setFont again so the font is applied anew for
                    // the new display.
                    font = font
                }
            }
        })

        // With this mask set, AWT delivers wheel events to processMouseWheelEvent even when no
        // wheel listener is registered.
        enableEvents(
            AWTEvent.MOUSE_WHEEL_EVENT_MASK
        )
    }

    constructor(text: String?) : super(text) {
        addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
            override fun ancestorMoved(e: HierarchyEvent) {
                val currentDisplay = e.component.graphicsConfiguration
                    ?.device
                    ?.iDstring
                if (currentDisplay != displayId) {
                    displayId = currentDisplay
                    font = font
                }
            }
        })

        enableEvents(
            AWTEvent.MOUSE_WHEEL_EVENT_MASK
        )
    }

    constructor(rows: Int, cols: Int) : super(rows, cols) {
        addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
            override fun ancestorMoved(e: HierarchyEvent) {
                val currentDisplay = e.component.graphicsConfiguration
                    ?.device
                    ?.iDstring
                if (currentDisplay != displayId) {
                    displayId = currentDisplay
                    font = font
                }
            }
        })

        enableEvents(
            AWTEvent.MOUSE_WHEEL_EVENT_MASK
        )
    }

    constructor(text: String?, rows: Int, cols: Int) : super(text, rows, cols) {
        addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
            override fun ancestorMoved(e: HierarchyEvent) {
                val currentDisplay = e.component.graphicsConfiguration
                    ?.device
                    ?.iDstring
                if (currentDisplay != displayId) {
                    displayId = currentDisplay
                    font = font
                }
            }
        })

        enableEvents(
            AWTEvent.MOUSE_WHEEL_EVENT_MASK
        )
    }

    override fun addNotify() {
        super.addNotify()
        // Gives the first ancestor move a device to compare against; an ID already set by a move
        // is kept.
        if (displayId == null) displayId = graphicsConfiguration?.device?.iDstring
    }

    override fun getDocument(): RSyntaxDocument = super.getDocument() as RSyntaxDocument

    // Unmodified wheel events are forwarded to the parent so enclosing components still scroll; with Control or
    // Meta held down the wheel changes the font size instead.
    override fun processMouseWheelEvent(e: MouseWheelEvent) {
        if (e.isControlDown || e.isMetaDown) {
            val amount = e.wheelRotation
            // Negative rotation grows the font: size 12 with rotation -1 becomes 13, and size 9
            // with rotation 3 gives 6, clamped to 8. super is never called, so wheel listeners on
            // this area do not see these events.
            val fontSize = (font.size2D - amount).coerceIn(8f, 200f)
            font = font.deriveFont(fontSize)
            // Rebuilt at the rounded size, so 12.6 gives 13 and styled tokens follow the zoom.
            syntaxScheme = syntaxScheme.clone(fontSize.roundToInt())
        } else {
            parent.dispatchEvent(e)
        }
    }

    private fun apply(theme: NamedTheme) {
        theme.theme.apply(this)
        syntaxScheme = theme.theme.scheme.clone(font.size)
    }

    override fun setEnabled(enabled: Boolean) {
        // Show the disabled theme while disabled, and restore the current theme when enabled again.
        if (!enabled) {
            // currentTheme is left unchanged here, so enabling again restores it.
            apply(NamedTheme.Disabled)
        } else {
            apply(currentTheme)
        }

        super.setEnabled(enabled)
    }


    /**
     * Copies each style index, keeping foreground, background and underline, with a font of the
     * given size from the default StyleContext; a style without a font gets a plain monospaced
     * one.
     */
    private fun SyntaxScheme.clone(fontSize: Int): SyntaxScheme {
        val adjustedStyles = (styles.indices).map { i ->
            getStyle(i).let { style ->
                // Adjust fontSize as required.
                Style(
                    style.foreground,
                    style.background,
                    StyleContext.getDefaultStyleContext()
                        .getFont(
                            style.font?.family ?: Font.MONOSPACED,
                            style.font?.style ?: Font.PLAIN,
                            fontSize
                        ),
                    style.underline
                )
            }
        }.toTypedArray()

        return SyntaxScheme(false).apply {
            this.styles = adjustedStyles
        }
    }
}
