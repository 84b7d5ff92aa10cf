/*
 * Shows a bold property name above a scrollable three-row multiline description. updateDescription
 * replaces both texts, and reset restores an empty name with the localized no-selection message.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.lineBorder
import com.garvozo.ignition.designer.ext.plus
import com.jidesoft.swing.MultilineLabel
import java.awt.Font
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import net.miginfocom.swing.MigLayout

class DescriptionPanel : JPanel(MigLayout("ins 4, fill")) {

    private val name = JLabel().apply {
        font = font.deriveFont(Font.BOLD)
        isRequestFocusEnabled = false
        // The name label never takes keyboard focus.
        isFocusable = false
    }
    private val desc = MultilineLabel().apply {
        rows = 3
    }

    init {
        border = lineBorder() + emptyBorder(1)
        val scroll = JScrollPane(desc).apply { border = null }
        // Called here so the initial state is the same as after a later reset().
        reset()

        add(name, "growx, wrap")
        add(scroll, "push, grow")
    }

    fun updateDescription(propName: String?, propDesc: String?) {
        name.text = propName
        desc.text = propDesc
    }

    fun reset() {
        name.text = ""
        desc.text = getI18n("TagEditorDialog.Description.NoSelection")
    }
}
