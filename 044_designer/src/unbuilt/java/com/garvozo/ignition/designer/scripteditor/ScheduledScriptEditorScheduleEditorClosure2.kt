package com.garvozo.ignition.designer.scripteditor

import java.awt.EventQueue
import java.util.function.Consumer

internal class ScheduledScriptEditorScheduleEditorClosure2(private val scriptEditor: ScheduledScriptEditor) : Consumer<String> {
    override fun accept(it: String?) {
        // Deferred so the name field's change has finished before saving and reselecting.
        EventQueue.invokeLater {
            // Save the changes to the current script
            scriptEditor.applyCurrentEdit()

            // Re-select the current script in the list
            scriptEditor.scriptList.setSelectedValue(scriptEditor.currentScript, true)
        }
    }
}
