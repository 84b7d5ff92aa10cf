/*
 * Copies a part editor's combo-box choice into its value, taking either a listed option or the
 * free text in its text field.
 */
package com.garvozo.ignition.designer.gui

import java.awt.event.ActionEvent
import java.awt.event.ActionListener

internal class CronScheduleEditorCronPartEditorClosure3(private val editor: CronScheduleEditor.CronPartEditor) : ActionListener {
    override fun actionPerformed(it: ActionEvent) {
        val index = editor.comboBox.selectedIndex
        // Options sit one slot after the combo index, so index 2 reads optionsValues[1]; index 0
        // (or -1 when nothing is selected) falls back to the text field.
        editor.value = if (index > 0) {
            editor.optionsValues[index - 1]
        }
        else {
            editor.validatedTextField.field.text
        }
    }
}
