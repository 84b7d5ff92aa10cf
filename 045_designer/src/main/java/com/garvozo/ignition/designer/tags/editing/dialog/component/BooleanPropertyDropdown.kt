/*
 * Edits one Boolean tag property with a combo box and a binding button, with a label row above an
 * edit row. Picking an item writes it to the edit target and marks the parent modified. The
 * binding button's apply callback refreshes the display instead, and reports the change only when
 * not paused. updateBindingDisplay decides whether the combo is enabled and whether it shows the
 * bound expression or the stored value.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.component

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.isPropertyEditable

import java.awt.event.ItemEvent

import javax.swing.JComboBox

import net.miginfocom.swing.MigLayout

open class BooleanPropertyDropdown(
    prop: Property<Boolean>,
    editParent: TagEditParent,
    prefWidth: Int = 146
) : AbstractTagPropEditor<BooleanDropdown>(prop, editParent, BooleanDropdown()) {

    val binder: PropertyBindingButton
    val dropdown: JComboBox<Boolean>
        get() = this.editComponent

    init {
        binder = PropertyBindingButton(
            prop,
            editParent,
            Runnable {
                // Runs after the binding dialog applies. The display is refreshed even while
                // paused, but only an unpaused editor marks the parent modified.
                updateBindingDisplay()
                if (!paused) {
                    editParent.markModified()
                    valueChanged()
                }
            }
        )
        // On each change Swing fires DESELECTED for the old item and SELECTED for the new one.
        // Only SELECTED is acted on, so each change gives one write, and nothing is written while
        // paused.
        this.editComponent.addItemListener { e: ItemEvent ->
            if (!this@BooleanPropertyDropdown.paused && e.stateChange == ItemEvent.SELECTED) {
                editParent.target?.set(
                    prop,
                    this@BooleanPropertyDropdown.editComponent.selectedItem as Boolean
                )
                editParent.markModified()
                this@BooleanPropertyDropdown.valueChanged()
            }
        }
        layout = MigLayout("ins 0, fill")
        val labelPanel = jPanel("ins 0, fill, hidemode 3") {
            add(label)
            add(override, "gapleft 4")
        }
        val editPanel = jPanel("ins 0, fill, hidemode 3", "[]4[]4[]") {
            add(multiBox, "hidemode 3")
            add(editComponent, "w pref:$prefWidth")
            add(binder, "w 16, h 8")
        }
        add(labelPanel, "wrap")
        add(editPanel)
    }

    override fun initControls() {
        super.initControls()
        binder.updateVisibility()
    }

    override fun initValue() {
        // With no target the combo falls back to false.
        editComponent.selectedItem = editParent.target?.getOrDefault(prop) ?: false
        updateBindingDisplay()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        binder.isEnabled = enabled
    }

    private fun updateBindingDisplay() {
        val editable = editParent.controller?.let { it.isPropertyEditable(prop) } ?: false
        if (editable) {
            binder.updateIcon()
            editComponent.apply {
                if (editParent.target?.isBound(prop) == true) {
                    isEnabled = false
                    boundValue = editParent.target?.getBoundValue(prop)?.binding
                } else {
                    // Enabled only when a controller exists and either the tag isn't inherited or
                    // its override box is checked.
                    isEnabled = editParent.controller?.let { !it.isInherited || override.isSelected } ?: false
                    boundValue = null
                    selectedItem = editParent.target?.getOrDefault(prop)
                }
            }
        } else {
            // This disables the whole editor, and the setEnabled override disables the binder as
            // well.
            isEnabled = false
        }
    }
}
