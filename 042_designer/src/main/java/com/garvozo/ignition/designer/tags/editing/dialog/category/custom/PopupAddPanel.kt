/*
 * Shows a small form for naming a new custom property and choosing its PropertyType, with OK and
 * Cancel buttons beneath. OK passes the typed name and the selected type to addAction only while
 * the name field reports valid data. Cancel just runs cancelAction. Blank names and names already
 * present on the edit parent's target or model are rejected.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category.custom

import com.garvozo.ignition.client.util.gui.ValidatedTextField
import com.garvozo.ignition.common.config.BasicProperty
import com.garvozo.ignition.common.config.PropertyType
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.matteBorder
import com.garvozo.ignition.designer.ext.onClick
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import net.miginfocom.swing.MigLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

class PopupAddPanel(
    val editParent: TagEditParent,
    val addAction: (String, PropertyType) -> Unit,
    val cancelAction: () -> Unit,
) : JPanel(MigLayout("ins 0, fill")) {
    val nameField: NameField = NameField()
    /**
     * Lists every PropertyType constant in declaration order. The initial choice is replaced with
     * String during init.
     */
    private val typeBox: JComboBox<PropertyType> = PropertyType.values().let(::JComboBox)

    init {
        val fields = jPanel("ins 8, fill") {
            border = matteBorder(0, 0, 1, 0)

            add(JLabel("tags.editing.prop.custom.new.name".i18n), "wrap")
            add(nameField, "growx, wrap")
            add(JLabel("words.type".i18n), "wrap")
            add(typeBox, "growx")
        }
        val buttons = jPanel("ins 4 0 4 16, fill") {
            add(OkButton(), "w 75!")
            add(CancelButton(), "w 75!")
        }

        // Without this line, the box would open on the first PropertyType constant.
        typeBox.selectedItem = PropertyType.String

        // The fields section has a fixed size of 250 by 130. The buttons sit right-aligned on the
        // row below.
        add(fields, "h 130!, w 250!, wrap")
        add(buttons, "ax right")
    }

    private inner class OkButton : JButton("words.ok".i18n) {
        init {
            onClick {
                // An invalid name makes the click do nothing. The cast is needed because
                // selectedItem is typed as Any.
                if (nameField.isDataValid) {
                    addAction(nameField.field.text, typeBox.selectedItem as PropertyType)
                }
            }
        }
    }

    private inner class CancelButton : JButton("words.cancel".i18n) {
        init {
            onClick(cancelAction)
        }
    }

    inner class NameField : ValidatedTextField(JTextField("New Property")) {
        override fun validate(text: String?): String? {
            // This BasicProperty carries the typed name and serves only as the lookup key for the
            // two contains checks below.
            val prop = BasicProperty<Any>(text, Any::class.java)

            return when {
                text.isNullOrBlank() -> "tags.editing.prop.custom.validation.nameBlank".i18n
                // A null target, controller or model counts as no clash, because only an explicit
                // true matches.
                editParent.target?.contains(prop) == true || editParent.controller?.model?.contains(prop) == true -> {
                    "tags.editing.prop.custom.validation.nameExists".i18n
                }
                else -> null
            }
        }
    }
}
