/*
 * Consumer that ignores its Boolean argument and commits the script editor's current edit.
 */
package com.garvozo.ignition.designer.scripteditor

import java.util.function.Consumer

internal class ScheduledScriptEditorScheduleEditorClosure(private val scriptEditor: ScheduledScriptEditor) : Consumer<Boolean> {
    override fun accept(it: Boolean?) {
        scriptEditor.applyCurrentEdit()
    }
}
