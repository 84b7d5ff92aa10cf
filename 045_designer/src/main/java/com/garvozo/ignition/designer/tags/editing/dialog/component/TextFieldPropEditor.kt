/*
 * Edits a property through a single-line text field handed to the text property editor base,
 * adding only a border.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.component

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.lineBorder
import com.garvozo.ignition.designer.ext.plus
import com.garvozo.ignition.designer.tags.editing.TagEditParent

import javax.swing.JTextField

/**
 * Edits a property as a single line of text.
 */
open class TextFieldPropEditor(
    prop: Property<*>,
    editParent: TagEditParent
) : TextPropertyEditor<JTextField>(prop, editParent, JTextField()) {

    init {
        // Replaces the field's look-and-feel border with a line border combined with 4 of empty
        // spacing.
        editComponent.border = lineBorder() + emptyBorder(4)
    }
}
