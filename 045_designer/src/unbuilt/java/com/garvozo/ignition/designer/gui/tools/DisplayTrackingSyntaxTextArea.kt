/*
 * Syntax text area that remembers which screen device it is on. Whenever an ancestor move places
 * it on a different device, it re-applies its own font. Every constructor registers the same
 * hierarchy-bounds listener. The listener compares the current device ID string with displayId and
 * updates it before resetting the font. addNotify seeds displayId once a graphics configuration
 * exists, so a first move on the same screen does nothing.
 */
package com.garvozo.ignition.designer.gui.tools

import java.awt.event.HierarchyBoundsAdapter
import java.awt.event.HierarchyEvent
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea

@Suppress("LeakingThis")
open class DisplayTrackingSyntaxTextArea : RSyntaxTextArea {
    constructor() : super() {
        addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
            override fun ancestorMoved(e: HierarchyEvent) {
                // A missing configuration gives a null ID. That differs from a known ID, so
                // leaving a device also records null and resets the font.
                val currentDisplay = e.component.graphicsConfiguration?.device?.getIDstring()
                if (currentDisplay != displayId) {
                    displayId = currentDisplay
                    // re-apply the current font after moving to another display
                    font = getFont()
                }
            }
        })
    }

    constructor(text: String?) : super(text) {
        addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
            override fun ancestorMoved(e: HierarchyEvent) {
                val currentDisplay = e.component.graphicsConfiguration?.device?.getIDstring()
                if (currentDisplay != displayId) {
                    displayId = currentDisplay
                    // re-apply the current font after moving to another display
                    font = getFont()
                }
            }
        })

    }

    constructor(rows: Int, cols: Int) : super(rows, cols) {
        addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
            override fun ancestorMoved(e: HierarchyEvent) {
                val currentDisplay = e.component.graphicsConfiguration?.device?.getIDstring()
                if (currentDisplay != displayId) {
                    displayId = currentDisplay
                    // re-apply the current font after moving to another display
                    font = getFont()
                }
            }
        })
    }

    constructor(text: String?, rows: Int, cols: Int) : super(text, rows, cols) {
        addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
            override fun ancestorMoved(e: HierarchyEvent) {
                val currentDisplay = e.component.graphicsConfiguration?.device?.getIDstring()
                if (currentDisplay != displayId) {
                    displayId = currentDisplay
                    // re-apply the current font after moving to another display
                    font = getFont()
                }
            }
        })
    }

    /**
     * Null until addNotify finds a graphics configuration or a listener records a device.
     */
    private var displayId: String? = null

    override fun addNotify() {
        super.addNotify()

        if (displayId == null) {
            graphicsConfiguration?.let { gc -> displayId = gc.device.getIDstring() }
        }
    }

    /**
     * Narrows the type for callers such as the transfer handler. The cast throws if a document of
     * another type is installed.
     */
    override fun getDocument(): RSyntaxDocument = super.getDocument() as RSyntaxDocument
}
