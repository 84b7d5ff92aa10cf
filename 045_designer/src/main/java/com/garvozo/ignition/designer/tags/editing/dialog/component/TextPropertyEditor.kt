/*
 * Base for property editors that edit a value as text in any JTextComponent. User edits reach
 * onTextChange through a catch-all listener, which writes the text to the target, marks the parent
 * modified and reports the change. The paused and ignoringUpdates flags suppress this. A bound
 * property shows its binding text in italics, with the field disabled.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.component

import com.garvozo.ignition.client.util.gui.CatchAllListener
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyValue
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.isPropertyEditable

import java.awt.Font

import javax.swing.text.JTextComponent

import net.miginfocom.swing.MigLayout

abstract class TextPropertyEditor<T : JTextComponent>(
    prop: Property<*>,
    editParent: TagEditParent,
    editor: T
) : AbstractTagPropEditor<T>(prop, editParent, editor) {

    val binder: PropertyBindingButton = PropertyBindingButton(
        prop,
        editParent,
        Runnable {
            // Set while refreshing, because updateBindingDisplay rewrites the text and the
            // listener would otherwise write the binding text back as the value.
            ignoringUpdates = true
            updateBindingDisplay()
            editParent.markModified()
            valueChanged()
            ignoringUpdates = false
        }
    )
    var ignoringUpdates = false
    /**
     * Both fonts are taken once from the component's font at construction.
     */
    private val bindingFont = editComponent.font.deriveFont(Font.ITALIC)
    private val noBindingFont = editComponent.font

    init {
        CatchAllListener.install(editor) {
            // Text set while paused or while ignoringUpdates is true never reaches onTextChange.
            if (!paused && !ignoringUpdates) {
                onTextChange()
            }
        }
        layout = MigLayout("ins 0, fill")
        val labelPanel = jPanel("ins 0, fill, nogrid") {
            add(label)
            add(override, "hidemode 3, gapleft 4")
            add(binder, "dock east")
        }
        val editPanel = jPanel("ins 0, nogrid") {
            TextEditPanelContent(editor, this@TextPropertyEditor)(this)
        }
        add(labelPanel, "growx, wrap 4")
        add(editPanel, "push, grow")
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        binder.isEnabled = enabled
    }

    override fun initValue() {
        // A missing target or value gives an empty string rather than null text.
        editComponent.text = editParent.target?.getOrDefault(prop)?.toString().orEmpty()
        updateBindingDisplay()
    }

    override fun initControls() {
        super.initControls()
        binder.updateVisibility()
    }

    open fun onTextChange() {
        // Stores the raw text as the value. The method is open, so subclasses can replace how text
        // is stored.
        editParent.target?.set(PropertyValue(prop, editComponent.text))
        editParent.markModified()
        valueChanged()
    }

    private fun updateBindingDisplay() {
        val editable = editParent.controller?.let { it.isPropertyEditable(prop) } ?: false
        if (editable) {
            binder.updateIcon()
            editComponent.apply {
                if (editParent.target?.isBound(prop) == true) {
                    isEnabled = false
                    font = bindingFont
                    text = editParent.target?.getBoundValue(prop)?.binding
                } else {
                    // Editable only with a controller and either a non-inherited tag or a checked
                    // override box.
                    isEnabled = editParent.controller?.let { !it.isInherited || override.isSelected } ?: false
                    font = noBindingFont
                    text = editParent.target?.getOrDefault(prop)?.toString().orEmpty()
                }
            }
        } else {
            // Only the text component is disabled here, and the label row and binder keep their
            // state.
            editComponent.isEnabled = false
        }
    }

    fun updateValue() {
        // Text events raised while init() runs are ignored, so text set during it isn't written
        // back to the target.
        ignoringUpdates = true
        init()
        ignoringUpdates = false
    }

}
