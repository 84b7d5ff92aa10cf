/*
 * Collects a name and a type for a new custom property and passes them to the caller's callbacks.
 * The name field checks itself. It rejects blank text and any name already held by the edit target
 * or by the controller's model. OK calls addAction with the text and the chosen type only when
 * that check passes. Cancel just runs cancelAction.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category.custom

import com.garvozo.ignition.client.util.gui.ValidatedTextField
import com.garvozo.ignition.common.config.BasicProperty
import com.garvozo.ignition.common.config.PropertyType
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.matteBorder
import com.garvozo.ignition.designer.ext.onClick
import com.garvozo.ignition.designer.tags.editing.TagEditParent

import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

import net.miginfocom.swing.MigLayout

class PopupAddPanel(
    val editParent: TagEditParent,
    val addAction: (String, PropertyType) -> Unit,
    val cancelAction: () -> Unit,
) : JPanel(MigLayout("ins 0, fill")) {
    // Define subcomponents
    val nameField = NameField()

    /**
     * Offers every PropertyType value, and the init block preselects String.
     */
    private val typeBox = JComboBox(PropertyType.values())

    init {
        typeBox.setSelectedItem(PropertyType.String)

        // Set up structural layout
        val fields: JPanel =
            jPanel("ins 8, fill") {
                border = matteBorder(bottom = 1)
                val name = JLabel(getI18n("tags.editing.prop.custom.new.name"))
                val type = JLabel(getI18n("words.type"))

                add(name, "wrap")
                add(nameField, "growx, wrap")
                add(type, "wrap")
                add(typeBox, "growx")
            }

        val buttons: JPanel =
            jPanel("ins 4 0 4 16, fill") {
                add(OkButton(), "w 75!")
                add(CancelButton(), "w 75!")
            }
        // The fields area has a fixed size of 250 by 130, and the buttons sit on the next row,
        // aligned right.
        add(fields, "h 130!, w 250!, wrap")
        add(buttons, "ax right")
    }

    // Define subcomponents
    /**
     * Field used for determining name uniqueness
     */
    inner class NameField : ValidatedTextField(JTextField("New Property")) {
        /**
         * Returns an error message for the text, or null when the name is accepted. The checks run
         * in order, and the first one that matches picks the message.
         */
        override fun validate(txt: String?): String? {
            // The probe carries the typed name with Any as its type, and both contains checks
            // below look it up.
            val prop = BasicProperty(txt, Any::class.java)
            return when {
                txt.isNullOrBlank() -> getI18n("tags.editing.prop.custom.validation.nameBlank")
                // A null target or a null controller model counts as no clash.
                editParent.target?.contains(prop) == true -> getI18n("tags.editing.prop.custom.validation.nameExists")
                editParent.controller?.model?.contains(prop) == true -> getI18n("tags.editing.prop.custom.validation.nameExists")
                else -> null
            }
        }
    }

    /**
     * Swing component that handles accepting new property
     */
    private inner class OkButton : JButton(getI18n("words.ok")) {
        init {
            onClick(this) {
                // An invalid name makes the click do nothing, and the form stays as it is.
                if (nameField.isDataValid) {
                    val name = nameField.field.text
                    val type = typeBox.selectedItem as PropertyType
                    addAction(name, type)
                }
            }
        }
    }
    /**
     * Swing component that handles canceling add request
     */
    private inner class CancelButton : JButton(getI18n("words.cancel")) {
        init {
            onClick(this, cancelAction)
        }
    }
}
