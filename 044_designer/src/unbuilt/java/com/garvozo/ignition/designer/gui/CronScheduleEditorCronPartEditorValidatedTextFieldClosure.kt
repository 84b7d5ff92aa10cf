/*
 * Text-field validator for one cron part. It builds a trial expression from the typed text and
 * returns a localized error message or null.
 */
package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.util.gui.ValidatedTextField
import com.garvozo.ignition.common.BundleUtil
import javax.swing.JTextField

internal class CronScheduleEditorCronPartEditorValidatedTextFieldClosure(
    private val expressionBuilder: (String) -> CronScheduleEditor.CronExpression,
    private val bundleKeyName: String,
    field: JTextField
) : ValidatedTextField(field) {

    override fun validate(textValue: String?): String? {
        // The text goes through orWildcard first, and the built expression is kept only if its
        // validate() fails.
        val newExp = expressionBuilder(CronScheduleEditor.orWildcard(textValue)).takeIf { !it.validate() }

        return if (newExp != null) {
            // The key gets the part name appended, so a bundleKeyName of "Days" looks up
            // "CronSchedule.Panel.InvalidDays" with the raw text as its argument.
            BundleUtil.i18n("CronSchedule.Panel.Invalid$bundleKeyName", textValue)
        }
        else
            null
    }
}
