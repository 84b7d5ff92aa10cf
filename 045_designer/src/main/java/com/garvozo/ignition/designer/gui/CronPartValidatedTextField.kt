package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.util.gui.ValidatedTextField
import com.garvozo.ignition.common.BundleUtil
import javax.swing.JTextField

/**
 * Field for editing cron sub-expressions, either manually, or based on common selections by combo boxes.
 */
internal class CronPartValidatedTextField(
    private val expressionBuilder: (text: String) -> CronScheduleEditor.CronExpression,
    private val cronScheduleEditor: CronScheduleEditor,
    private val bundleKeyName: String,
    textField: JTextField
) : ValidatedTextField(textField) {

    /**
     * Build expression from text field, if expression is invalid, return the error message.
     */
    override fun validate(textValue: String?): String? {
        val expression = expressionBuilder(CronScheduleEditor.orWildcard(textValue))
        val valid = expression.validate()
        // Shared editor state: whichever field validated most recently decides lastEditValid.
        cronScheduleEditor.lastEditValid = valid
        return if (!valid) {
            // The message gets the raw textValue, not the wildcard-substituted text. A non-null
            // return marks the field invalid.
            BundleUtil.i18n("CronSchedule.Panel.Invalid$bundleKeyName", textValue)
        } else {
            null
        }
    }
}
