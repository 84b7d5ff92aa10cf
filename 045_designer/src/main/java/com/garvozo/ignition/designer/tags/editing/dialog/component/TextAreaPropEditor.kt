/*
 * Text-area variant of the text property editor. It wraps long values at word boundaries, pads the
 * area inside a line border, and keeps a 20 by 20 minimum size so the layout can shrink it.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.component

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.lineBorder
import com.garvozo.ignition.designer.ext.plus
import com.garvozo.ignition.designer.ext.x
import com.garvozo.ignition.designer.tags.editing.TagEditParent

import javax.swing.JTextArea

open class TextAreaPropEditor(
    prop: Property<*>,
    editParent: TagEditParent
) : TextPropertyEditor<JTextArea>(prop, editParent, JTextArea()) {

    init {
        editComponent.minimumSize = 20 x 20
        editComponent.border = lineBorder() + emptyBorder(4)
        editComponent.lineWrap = true
        editComponent.wrapStyleWord = true
    }
}
