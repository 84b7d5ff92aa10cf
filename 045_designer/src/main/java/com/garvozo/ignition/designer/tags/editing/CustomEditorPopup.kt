/*
 * Shows a custom property editor inside a resizable popup attached to an owner component, with
 * Apply and Cancel buttons below it. The init block initializes the editor with the controller and
 * property, then builds the content panel that hosts it. Apply runs the optional onApply callback,
 * commits the editor's value to the controller and hides the popup. Cancel runs onCancel and hides
 * the popup without committing. Every close path, including a direct immediate hide, leaves the
 * done flag set.
 */
package com.garvozo.ignition.designer.tags.editing

import com.garvozo.ignition.client.util.gui.Later
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.x
import com.garvozo.ignition.designer.gui.BottomButtonPanel
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.jidesoft.popup.JidePopup
import com.jidesoft.swing.JideScrollPane
import com.jidesoft.swing.JideSwingUtilities
import com.jidesoft.swing.Resizable
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import net.miginfocom.swing.MigLayout

class CustomEditorPopup<T: PropertyConfigurationController>(
    owner: Component,
    val editor: CustomPropertyEditor<T>,
    val controller: T,
    val prop: Property<*>,
    private val onApply: Runnable? = null,
    private val onCancel: Runnable? = null
) : JidePopup() {

    /**
     * Set to true by apply, cancel and any immediate hide; nothing in this class resets it.
     */
    var done = false

    init {
        setOwner(owner)
        setDefaultMoveOperation(1)
        setDefaultFocusComponent(editor)
        isReturnFocusToOwner = false

        editor.initialize(controller, prop)
        contentPane = jPanel("ins 0, gap 0, fill") {
            minimumSize = x(300, 300)

            val editorPanel = jPanel("ins 12, fill") {
                PopupEditorPanelContent(this@CustomEditorPopup).invoke(this)
            }
            // "wrap 0" ends the row with no gap, so the button panel sits directly under the
            // editor area.
            add(editorPanel, "push, grow, wrap 0")
            add(ButtonPanel(), "growx")
        }
    }

    override fun getPopupLocation(point: Point, dim: Dimension, comp: Component?): Point {
        // shift the popup left so its right edge lines up with the owner's right edge, when there's room
        val newX = point.x - dim.width + owner.width
        // The shift is applied only when newX is greater than the popup's width. For example, with
        // point.x 500, popup width 300 and owner width 100, newX is 300, which is not greater than
        // 300, so x stays at 500.
        if (newX > dim.width) {
            point.x = newX
        }

        return super.getPopupLocation(point, dim, comp)
    }

    private fun apply() {
        done = true
        // The onApply callback runs before the editor writes its value into the controller.
        commit()
        hidePopup()
    }

    private fun commit() {
        onApply?.run()
        editor.commit(controller, prop)
    }

    private fun cancel() {
        done = true
        onCancel?.run()
        hidePopup()
    }

    /**
     * Marks the popup done whichever path hides it, including hides that don't come from apply or
     * cancel.
     */
    override fun hidePopupImmediately(now: Boolean) {
        if (!done)
            done = true
        super.hidePopupImmediately(now)
    }

    /**
     * Does nothing when there is no resizable support. Otherwise every JideScrollPane nested in
     * the popup gets a resize corner at the bottom of its vertical scrollbar. That corner forwards
     * mouse events to the popup's resize handler, so dragging it resizes the popup, and the top
     * corner is cleared.
     */
    override fun setupResizeCorner(type: Int) {
        _resizableSupport?.also { rs ->
            val resizable = rs.resizable
            resizable.resizableCorners = 255
            resizable.resizeCornerSize = 32

            JideSwingUtilities.setRecursively(this,
                object : JideSwingUtilities.Handler {
                    override fun condition(c: Component): Boolean =
                        c is JideScrollPane

                    override fun action(c: Component) {
                        val r = Resizable.ResizeCorner(255).also {
                            it.addMouseListener(rs.resizable.mouseInputAdapter)
                            it.addMouseMotionListener(rs.resizable.mouseInputAdapter)
                        }
                        (c as JideScrollPane).setScrollBarCorner("VERTICAL_BOTTOM", r)
                        c.setScrollBarCorner("VERTICAL_TOP", null)
                    }

                    override fun postAction(c: Component) {
                    }
                })
        }
    }

    /**
     * The superclass's default children and layout are discarded. Only Apply, as the default
     * button, and Cancel are added, aligned to the trailing edge.
     */
    private inner class ButtonPanel : BottomButtonPanel(Runnable {
        apply()
    }, Runnable {
        cancel()
    }) {
        init {
            layout = MigLayout("ins 8 0 8 16, gap 8, ax trailing")
            removeAll()

            add(createApplyButton().also {
                Later.makeDefaultButton(it)
            })
            add(createCancelButton())
        }

        // Returning null means this panel has no OK button.
        override fun createOkButton(): Nothing? {
            return null
        }
    }
}
