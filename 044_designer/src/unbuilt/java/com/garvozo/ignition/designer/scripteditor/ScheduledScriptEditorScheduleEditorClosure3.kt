/*
 * Consumer for schedule changes that refreshes the human-readable cron preview and then commits
 * the current edit.
 */
package com.garvozo.ignition.designer.scripteditor

import java.util.function.Consumer

internal class ScheduledScriptEditorScheduleEditorClosure3(private val scheduleEditor: ScheduledScriptEditor.ScheduleEditor,
                                             private val scriptEditor: ScheduledScriptEditor) : Consumer<Any?> {
    override fun accept(it: Any?) {
        with(scheduleEditor.preview) {
            // Any argument that is not a String reaches getCronDescription as null.
            text = ScheduledScriptEditor.getCronDescription(it as? String)
        }

        scriptEditor.applyCurrentEdit()
    }
}
