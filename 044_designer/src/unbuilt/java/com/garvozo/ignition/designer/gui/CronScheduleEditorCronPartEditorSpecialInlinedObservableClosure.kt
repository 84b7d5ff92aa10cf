/*
 * Observable string property for a cron part editor. It reacts only when the value really changes:
 * it mirrors the value into the text field, lets the part editor update, refreshes the schedule
 * editor's common-schedule combo box, and announces the new cronString.
 */
package com.garvozo.ignition.designer.gui

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class CronScheduleEditorCronPartEditorSpecialInlinedObservableClosure(initialValue: String,
                                        initial: String,
                                        private val editor: CronScheduleEditor.CronPartEditor,
                                        private val scheduleEditor: CronScheduleEditor) : ObservableProperty<String>(initial) {

    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        if (oldValue != newValue) {
            with(editor) {
                // Here `value` resolves to the part editor's own value, the property being
                // observed.
                validatedTextField.field.text = value
                onUpdate()
                scheduleEditor.updateCommonCombobox()
                // While the schedule editor's lockout is set, the change event is suppressed, but
                // the text field and combo box are still updated.
                if (!scheduleEditor.lockout)
                    scheduleEditor.firePropertyChange("cronString", null, scheduleEditor.cronString)
            }
        }
    }
}
