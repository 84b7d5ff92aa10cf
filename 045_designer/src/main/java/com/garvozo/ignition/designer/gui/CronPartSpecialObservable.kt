package com.garvozo.ignition.designer.gui

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * An observable property for a cron part editor. On change, the editor and combobox are updated and a
 * cronString property change is fired.
 */
internal class CronPartSpecialObservable(
    initialValue: String,
    private val cronPartEditor: CronScheduleEditor.CronPartEditor,
    private val cronScheduleEditor: CronScheduleEditor
) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        // Equal assignments do nothing, so no redundant UI update or change event.
        if (oldValue != newValue) {
            cronPartEditor.validatedTextField.field.text = cronPartEditor.value // Update text field
            cronPartEditor.onUpdate() // Update cron part
            cronScheduleEditor.updateCommonCombobox()
            // Fire property change event in CronScheduleEditor, unless lockout is set.
            if (!cronScheduleEditor.lockout) {
                cronScheduleEditor.fireCronStringChange()
            }
        }
    }
}
