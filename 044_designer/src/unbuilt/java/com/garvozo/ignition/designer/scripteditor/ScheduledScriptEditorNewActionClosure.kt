/*
 * Creates a new scheduled script with a generated unique default name, cron "0 * * * *", an empty
 * body and enabled set to true, then adds it to the list.
 */
package com.garvozo.ignition.designer.scripteditor

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.ScheduledScript
import java.awt.EventQueue

internal class ScheduledScriptEditorNewActionClosure(private val editor: ScheduledScriptEditor) : Runnable {
    override fun run() {
        val program = ScheduledScript(
            editor.nextName(BundleUtil.i18n("ScheduledScriptEditor.DefaultScriptName")),
            "0 * * * *", "", true
        )

        with(editor) {
            listModel.add(program)
            // Selection is queued with invokeLater, so it runs after the current event finishes
            // rather than inside the add.
            EventQueue.invokeLater { scriptList.setSelectedValue(program, true) }
        }
    }
}
