/*
 * Base frame for editing one tag property: subclasses fill the content panel and implement
 * doApply, while a bottom panel offers Apply and Cancel. Apply runs doApply and calls onApply only
 * when it returns true, and both buttons then dispose the frame. The Manager companion keeps at
 * most one frame per property in openDialogs, adding it in create and removing it when the window
 * closes, so reopening the same property returns the existing frame.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop

import com.garvozo.ignition.client.util.gui.Later
import com.garvozo.ignition.common.alarming.config.AlarmDefinition
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.matteBorder
import com.garvozo.ignition.designer.ext.x
import com.garvozo.ignition.designer.gui.BottomButtonPanel
import com.garvozo.ignition.designer.gui.BrandedFrame
import com.garvozo.ignition.designer.gui.CommonUI
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.tags.editing.TagEditController

import java.awt.Color
import java.awt.Component
import java.awt.EventQueue
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.WindowConstants

import net.miginfocom.swing.MigLayout

abstract class TagPropEditFrame(val prop: Property<*>, private val onApply: Runnable?) : BrandedFrame() {

    /**
     * Subclass-owned area placed above the button panel; it grows to take the frame's spare space.
     */
    protected val content = jPanel()

    init {
        size = 750 x 370
        isAlwaysOnTop = true
        // Disposing, whether from the buttons or the title bar, fires windowClosed, which frees
        // the property's map entry; a title-bar close skips doCancel.
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE

        addWindowListener(
            object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent?) {
                    Manager.openDialogs.remove(prop)
                }
            },
        )

        contentPane = jPanel("ins 0, gap 0, fill") {
            border = matteBorder(1, 0, 0, 0, Color(0x797979))

            add(content, "push, grow, wrap 0")
            add(ButtonPanel(), "growx")
        }
    }

    /**
     * Returns whether the edit was committed; false suppresses onApply, but the frame is still
     * disposed.
     */
    abstract fun doApply(): Boolean

    open fun doCancel() {}

    private fun apply() {
        if (doApply()) {
            onApply?.run()
        }
        dispose()
    }

    private fun cancel() {
        doCancel()
        dispose()
    }

    private inner class ButtonPanel : BottomButtonPanel(::apply, ::cancel) {
        init {
            layout = MigLayout("ins 8 0 8 16, gap 8, ax trailing")

            // Clears any children the base panel created, so only Apply and Cancel, in that order,
            // remain.
            removeAll()

            val apply = createApplyButton()
            Later.makeDefaultButton(apply)
            add(apply)
            add(createCancelButton())
        }

        override fun createOkButton() = null
    }

    companion object Manager {
        // Frames currently open, keyed by the property they edit
        private val openDialogs = mutableMapOf<Property<*>, TagPropEditFrame>()

        @JvmOverloads
        fun openAlarmBinding(
            p: Property<*>,
            def: AlarmDefinition,
            c: TagEditController,
            context: DesignerContext,
            parent: Component? = null,
            onApply: Runnable? = null,
        ): TagPropEditFrame =
            create(p, parent, AlarmPropBindingFrameFactory(p, def, c, context, onApply))

        @JvmOverloads
        fun openPropertyBinding(
            p: Property<*>,
            c: TagEditController,
            context: DesignerContext,
            parent: Component? = null,
            onApply: Runnable? = null,
        ): TagPropEditFrame =
            create(p, parent, UdtPropBindingFrameFactory(p, c, context, onApply))

        @JvmOverloads
        fun <T : PropertyConfigurationController> openCustomEditor(
            editor: CustomPropertyEditor<T>,
            c: T,
            p: Property<*>,
            context: DesignerContext,
            parent: Component? = null,
            onApply: Runnable? = null,
        ): TagPropEditFrame =
            create(p, parent, CustomEditFrameFactory(editor, p, c, context, onApply))

        /**
         * Invokes supplier only when no frame is registered for p; otherwise hands back the
         * registered frame without showing, centering or refreshing it.
         */
        private fun create(
            p: Property<*>,
            parent: Component? = null,
            supplier: () -> TagPropEditFrame,
        ): TagPropEditFrame =
            if (p in openDialogs) {
                openDialogs[p]!!
            } else {
                val frame = supplier()
                openDialogs[p] = frame

                // Centering and showing are deferred to a later event-queue task rather than done
                // inline.
                EventQueue.invokeLater {
                    CommonUI.centerComponent(frame, parent)
                    frame.isVisible = true
                }
                frame
            }

        fun closeAll() {
            // Each frame goes through cancel, so its doCancel runs before dispose; the map is then
            // cleared regardless of the windowClosed removals.
            openDialogs.values.forEach { it.cancel() }
            openDialogs.clear()
        }
    }
}
