/*
 * Listener for the common-schedules combo box that puts the chosen preset into the schedule
 * editor's cronString.
 */
package com.garvozo.ignition.designer.gui

import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JComboBox

internal class CronScheduleEditorSpecialInlinedAlsoLambda1(
    private val box: JComboBox<*>,
    private val editor: CronScheduleEditor
) : ActionListener {
    override fun actionPerformed(it: ActionEvent) {
        val index = box.selectedIndex
        // Index 0 and no selection change nothing; index 3 applies commonValues[2].
        if (index > 0) {
            val cronStr = CronScheduleEditor.commonValues[index - 1]
            editor.cronString = cronStr
        }
    }
}
