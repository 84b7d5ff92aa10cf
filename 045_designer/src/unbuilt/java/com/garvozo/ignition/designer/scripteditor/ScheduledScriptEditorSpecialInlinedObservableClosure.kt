/*
 * Pushes each newly assigned scheduled script into the editor's form fields, and a null script
 * disables the schedule editor and script area and clears their values.
 */
package com.garvozo.ignition.designer.scripteditor

import com.garvozo.ignition.common.script.ScheduledScript
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ScheduledScriptEditorSpecialInlinedObservableClosure(
    private val initialValue: Any?,
    initialScript: ScheduledScript?,
    private val editor: ScheduledScriptEditor
) : ObservableProperty<ScheduledScript?>(initialScript) {
    override fun afterChange(property: KProperty<*>, oldValue: ScheduledScript?, newValue: ScheduledScript?) {
        val script = newValue
        // lockout stays true for the whole update and is reset in finally even if one of the
        // setters throws.
        try {
            editor.lockout = true
            editor.scheduleEditor.isEnabled = script != null
            editor.scheduleEditor.nameField.text = script?.name
            editor.scheduleEditor.enabled.isSelected = script?.enabled ?: false
            editor.scheduleEditor.cronEditor.setCronString(script?.cronExpression ?: "")
            editor.scriptArea.isEnabled = script != null
            editor.scriptArea.userScript = script?.script ?: ""
        } finally {
            editor.lockout = false
        }
    }
}
