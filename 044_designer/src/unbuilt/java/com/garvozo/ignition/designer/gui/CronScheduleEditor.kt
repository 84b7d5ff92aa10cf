/*
 * Provides a Swing panel for editing a five-field cron schedule (minutes, hours, days, months,
 * weekdays), with one combo box of common whole schedules and, for each field, a validated text
 * field beside a combo box of preset values. Reading cronString collects each field editor's value
 * and joins the five values with spaces. Setting it splits the string and pushes each part into
 * its editor while lockout is true, then fires a property change. Each combo list starts with a
 * "Custom" entry, so option i of a list sits at combo index i + 1.
 */
package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.util.gui.HeaderLabel
import com.garvozo.ignition.client.util.gui.Listen
import com.garvozo.ignition.client.util.gui.ValidatedTextField
import com.garvozo.ignition.common.BundleUtil
import it.sauronsoftware.cron4j.SchedulingPattern
import java.text.DateFormatSymbols
import java.util.Vector
import java.util.regex.Pattern
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField
import net.miginfocom.swing.MigLayout

/**
 * MigLayout with no insets and two columns, the first growing; components wrap after every second
 * cell.
 */
class CronScheduleEditor : JPanel(MigLayout("ins 0, wrap 2", "[grow][]")) {

    /**
     * Holds the five cron fields in cron4j order; any field not given defaults to the wildcard
     * "*".
     */
    internal data class CronExpression(
        val minutes: String = "*",
        val hours: String = "*",
        val days: String = "*",
        val months: String = "*",
        val weekdays: String = "*",
    ) {

        /**
         * Delegates to cron4j on the space-joined form, so validation sees exactly what toString
         * produces.
         */
        fun validate(): Boolean {
            return SchedulingPattern.validate(toString())
        }

        override fun toString(): String {
            return "$minutes $hours $days $months $weekdays"
        }

        companion object {
            private val whitespaces: Pattern = """\s+""".toPattern()

            /**
             * Splits on runs of whitespace and fills fields left to right; missing trailing fields
             * stay "*" and parts beyond the fifth are dropped, e.g. "0 12" gives "0 12 * * *".
             */
            fun fromString(value: String): CronExpression {
                val parts = value.split(whitespaces)
                return when (parts.size) {
                    0 -> CronExpression()
                    1 -> CronExpression(parts[0])
                    2 -> CronExpression(parts[0], parts[1])
                    3 -> CronExpression(parts[0], parts[1], parts[2])
                    4 -> CronExpression(parts[0], parts[1], parts[2], parts[3])
                    else -> CronExpression(parts[0], parts[1], parts[2], parts[3], parts[4])
                }
            }
        }
    }

    /**
     * Items are the localized "Custom" entry followed by the descriptions of commonOptions, in the
     * same order as commonValues.
     */
    private val commonComboBox: JComboBox<String> = JComboBox(Vector(commonOptions.withCustom())).also {
        it.addActionListener(CronScheduleEditorSpecialInlinedAlsoLambda1(it, this))
    }

    /**
     * Each part editor pairs a bundle key suffix, its preset list and a builder that turns one
     * field's text into a CronExpression.
     */
    private val minuteEditor: CronPartEditor =
        CronPartEditor("Minutes", minutesOptions, CronMinutesExpressionBuilder)

    private val hourEditor: CronPartEditor =
        CronPartEditor("Hours", hoursOptions, CronHoursExpressionBuilder)

    private val daysEditor: CronPartEditor =
        CronPartEditor("Days", daysOptions, CronDaysExpressionBuilder)

    private val monthsEditor: CronPartEditor =
        CronPartEditor("Months", monthsOptions, CronMonthsExpressionBuilder)

    private val weekdaysEditor: CronPartEditor =
        CronPartEditor("Weekdays", weekdaysOptions, CronWeekdaysExpressionBuilder)

    var cronString: String
        get() {
            // Empty or null editor values become "*", so the result always has five fields, e.g.
            // only minutes "5" set gives "5 * * * *".
            return CronExpression(
                minutes = minuteEditor.value.orWildcard(),
                hours = hourEditor.value.orWildcard(),
                days = daysEditor.value.orWildcard(),
                months = monthsEditor.value.orWildcard(),
                weekdays = weekdaysEditor.value.orWildcard(),
            ).toString()
        }
        set(value) {
            val cron = CronExpression.fromString(value)
            try {
                // Held true while the five editor values are assigned; the finally block clears it
                // even if an assignment throws.
                lockout = true
                minuteEditor.value = cron.minutes
                hourEditor.value = cron.hours
                daysEditor.value = cron.days
                monthsEditor.value = cron.months
                weekdaysEditor.value = cron.weekdays
            } finally {
                lockout = false
            }
            // Fired once after all parts are set; because the old value is null, the event is sent
            // even when the schedule did not change. The new value is read back through the
            // getter, so "0 12" is reported as "0 12 * * *".
            firePropertyChange(CRON_STRING_PROPERTY, null, cronString)
        }

    internal var lockout = false

    /**
     * The header and common combo span both columns; each part editor then adds its own label row
     * and a row with its field and combo box.
     */
    init {
        add(HeaderLabel.forKey("CronSchedule.Panel.CommonSettings"), "span")
        add(commonComboBox, "growx, span")
        addEditor(minuteEditor)
        addEditor(hourEditor)
        addEditor(daysEditor)
        addEditor(monthsEditor)
        addEditor(weekdaysEditor)
    }

    private fun addEditor(editor: CronPartEditor) {
        add(editor.label, "span 2")
        add(editor.validatedTextField, "growx")
        // The "sizegroup" constraint gives all five part combo boxes the same size.
        add(editor.comboBox, "sizegroup")
    }

    internal fun updateCommonCombobox() {
        // Matching is exact string equality, so a schedule differing only in case, such as "0 0 *
        // * SUN", does not match the "Sun" entry.
        val index = commonValues.indexOf(cronString)
        // Index 0 is the "Custom" entry, so a missing value (-1) selects it
        commonComboBox.selectedIndex = index + 1
    }

    override fun setEnabled(enabled: Boolean) {
        // All field and combo components are direct children of this panel, so this loop reaches
        // every editor control.
        components.forEach { it.isEnabled = enabled }
        super.setEnabled(enabled)
    }

    private data class CronDescription(val cronValue: String, val description: String) {
        /**
         * Lets numeric presets pass an Int, which is stored as its decimal text.
         */
        constructor(cronValue: Int, description: String) : this(cronValue.toString(), description)
    }

    private inner class CronPartEditor(
        bundleKeyName: String,
        options: List<CronDescription>,
        expressionBuilder: (String) -> CronExpression,
    ) {
        /**
         * Starts with "*" and six columns wide, matching the initially selected combo entry.
         */
        val validatedTextField: ValidatedTextField =
            CronScheduleEditorCronPartEditorValidatedTextFieldClosure(expressionBuilder, bundleKeyName, JTextField("*", 6))

        val comboBox: JComboBox<String> = JComboBox(Vector(options.withCustom())).also {
            // Index 1 is the first preset, which in every option list is "*".
            it.selectedIndex = 1
        }

        val label: HeaderLabel = HeaderLabel.forKey("CronSchedule.Panel.$bundleKeyName")

        var value: String by CronScheduleEditorCronPartEditorSpecialInlinedObservableClosure("*", "*", this)

        /**
         * Parallel to the option list, so combo index equals optionsValues index + 1.
         */
        internal val optionsValues: List<String> = options.map(CronDescription::cronValue)

        init {
            // The field is re-synced both when Enter is pressed and when it loses focus.
            Listen.toAction(validatedTextField.field, CronScheduleEditorSamJavaLangRunnableClosure0(this::onUpdate))
            Listen.toFocusLost(validatedTextField.field, CronScheduleEditorSamJavaLangRunnableClosure0(this::onUpdate))
            comboBox.addActionListener(CronScheduleEditorCronPartEditorClosure3(this))
        }

        fun onUpdate() {
            val index = optionsValues.indexOf(validatedTextField.field.text)
            if (index >= 0) {
                comboBox.selectedIndex = index + 1
            } else {
                comboBox.selectedIndex = 0
            }
        }
    }

    companion object {
        const val CRON_STRING_PROPERTY = "cronString"

        private val commonOptions: List<CronDescription> = buildOptions {
            addValue("0 * * * *", "CronSchedule.Panel.Common.OncePerHour")
            addValue("0 0,12 * * *", "CronSchedule.Panel.Common.TwicePerDay")
            addValue("0 0 * * *", "CronSchedule.Panel.Common.OncePerDay")
            addValue("0 0 * * Sun", "CronSchedule.Panel.Common.OncePerWeek")
            addValue("0 0 1,15 * *", "CronSchedule.Panel.Common.TwicePerMonth")
            addValue("0 0 1 * *", "CronSchedule.Panel.Common.FirstOfMonth")
            addValue("0 0 1-7 * Mon", "CronSchedule.Panel.Common.FirstMondayOfMonth")
            addValue("0 0 L * *", "CronSchedule.Panel.Common.LastOfMonth")
            addValue("0 0 1 1 *", "CronSchedule.Panel.Common.OncePerYear")
        }
        internal val commonValues: List<String> = commonOptions.map(CronDescription::cronValue)

        /**
         * "*" followed by 0..59, giving 61 entries labelled like ":5 (5)".
         */
        private val minutesOptions: List<CronDescription> = buildOptions {
            addValue("*", "CronSchedule.Panel.Minute.EveryMinute")
            (0..59).forEach { index: Int ->
                add(CronDescription(index, ":$index ($index)"))
            }
        }

        /**
         * Uses the default locale, so month, weekday and AM/PM labels follow the platform locale.
         */
        private val dateFormatSymbols: DateFormatSymbols = DateFormatSymbols()

        /**
         * Hours 1..11 are labelled with the AM marker and 13..23 with the PM marker after
         * subtracting 12, e.g. 13 becomes "1 PM (13)" in an English locale.
         */
        private val hoursOptions: List<CronDescription> = buildOptions {
            addValue("*", "CronSchedule.Panel.Hour.EveryHour")
            addValue("*/2", "CronSchedule.Panel.Hour.EveryOtherHour")
            addValue("*/6", "CronSchedule.Panel.Hour.EverySixHours")
            addValue("*/12", "CronSchedule.Panel.Hour.EveryTwelveHours")
            addValue("0", "CronSchedule.Panel.Hour.Midnight")
            val (am, pm) = dateFormatSymbols.amPmStrings
            (1..11).forEach { add(CronDescription(it, "$it $am ($it)")) }
            addValue("12", "CronSchedule.Panel.Hour.Noon")
            (13..23).forEach { add(CronDescription(it, "${it - 12} $pm ($it)")) }
        }

        private val daysOptions: List<CronDescription> = buildOptions {
            addValue("*", "CronSchedule.Panel.Day.EveryDay")
            addValue("*/2", "CronSchedule.Panel.Day.EveryOtherDay")
            addValue("1,15", "CronSchedule.Panel.Day.TwicePerMonth")
            addValue("L", "CronSchedule.Panel.Day.LastOfMonth")
            (1..31)
                .map(Int::toString)
                .forEach { addValue(it, "CronSchedule.Panel.Day.$it") }
        }

        private val monthsOptions: List<CronDescription> = buildOptions {
            addValue("*", "CronSchedule.Panel.Month.EveryMonth")
            addValue("*/2", "CronSchedule.Panel.Month.EveryOtherMonth")
            addValue("*/3", "CronSchedule.Panel.Month.EveryThirdMonth")
            addValue("1,7", "CronSchedule.Panel.Month.EverySixthMonth")
            val names = dateFormatSymbols.months
            (1..12).forEach { add(CronDescription(it, "${names[it - 1]} ($it)")) }
        }

        /**
         * DateFormatSymbols.weekdays leaves index 0 empty and puts Sunday at index 1; dropping
         * index 0 and re-indexing gives Sunday 0 through Saturday 6, the cron weekday numbering.
         */
        private val weekdaysOptions = buildOptions {
            addValue("*", "CronSchedule.Panel.Weekday.EveryDay")
            addValue("1-5", "CronSchedule.Panel.Weekday.EveryWeekday")
            addValue("0,6", "CronSchedule.Panel.Weekday.EveryWeekendDay")
            dateFormatSymbols.weekdays
                .filterIndexed { index, _ -> index > 0 }
                .forEachIndexed { index, value -> add(CronDescription(index, "$value ($index)")) }
        }

        /**
         * Maps both null and "" to "*"; other values pass through unchanged.
         */
        private fun String?.orWildcard(): String {
            return if (this.isNullOrEmpty()) "*" else this
        }

        private fun buildOptions(block: MutableList<CronDescription>.() -> Unit): List<CronDescription> {
            return mutableListOf<CronDescription>().apply(block)
        }

        /**
         * Prepends the localized "Custom" label, which is what shifts every preset down by one
         * combo index.
         */
        private fun List<CronDescription>.withCustom(): List<String> {
            return listOf(BundleUtil.i18n("CronSchedule.Panel.Custom"))
                .plus(map(CronDescription::description))
        }

        private fun MutableList<CronDescription>.addValue(cronValue: String, bundleKey: String) {
            this.add(CronDescription(cronValue, "${BundleUtil.i18n(bundleKey)} ($cronValue)"))
        }

    }
}
