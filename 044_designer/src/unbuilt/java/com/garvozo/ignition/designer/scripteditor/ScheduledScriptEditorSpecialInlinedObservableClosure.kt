/*
 * Observable current-script property for the script editor. On each assignment it fills the
 * schedule fields and the script area from the new script, or clears and disables them when it is
 * null.
 */
package com.garvozo.ignition.designer.scripteditor

import com.garvozo.ignition.common.script.ScheduledScript
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class ScheduledScriptEditorSpecialInlinedObservableClosure(initialValue: ScheduledScript?,
                                         initial: ScheduledScript?,
                                         private val editor: ScheduledScriptEditor) : ObservableProperty<ScheduledScript?>(initial) {

    override fun afterChange(property: KProperty<*>, oldValue: ScheduledScript?, newValue: ScheduledScript?) {
        val script = newValue

        try {
            // Lockout stays true while the controls are filled, and the finally block resets it
            // even if a setter throws.
            editor.lockout = true
            with(editor) {
                scheduleEditor.apply {
                    isEnabled = script != null
                    nameField.text = script?.name
                    enabled.isSelected = script?.enabled ?: false
                    // With no script, the name is null, enabled is unchecked and the cron string
                    // is empty.
                    cronEditor.cronString = script?.cronExpression ?: ""
                }
                scriptArea.apply {
                    isEnabled = script != null
                    // buildDocString receives null as the script body when there is no script.
                    setScript(ScheduledScriptEditor.buildDocString(script?.script))
                }
            }

        }
        finally {
            editor.lockout = false
        }

    }

}
