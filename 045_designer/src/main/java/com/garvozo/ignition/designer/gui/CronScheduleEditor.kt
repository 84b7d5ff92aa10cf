/*
 * A Swing panel that edits a five-field cron string made of minute, hour, day, month and weekday
 * fields. Each field has a CronPartEditor, which pairs a validated text field with a combo box of
 * presets whose first entry is a localized "custom" item. Picking a preset writes its raw cron
 * text into that part's value, and typing text moves the combo box to the matching preset or to
 * custom. The cronString property joins the five part values and, when set, splits a string back
 * into them and then fires a single "cronString" change. A top combo box of whole common schedules
 * sets all five parts through that setter.
 */
package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.util.gui.HeaderLabel
import com.garvozo.ignition.client.util.gui.Listen
import com.garvozo.ignition.client.util.gui.ValidatedTextField
import com.garvozo.ignition.common.BundleUtil
import it.sauronsoftware.cron4j.SchedulingPattern
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Vector
import java.util.regex.Pattern
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField
import net.miginfocom.swing.MigLayout

class CronScheduleEditor : JPanel(
    MigLayout("ins 0, wrap 2", "[grow][]")
) {

    companion object {
        /**
         * Null or empty becomes "*", so a blank part never leaves an empty field in the joined
         * string.
         */
        internal fun orWildcard(s: String?) = if (s.isNullOrEmpty()) "*" else s

        /**
         * Whole expressions in display order; the top combo box shows them after the custom item,
         * so combo index i maps to element i - 1.
         */
        private val commonOptions: List<CronDescription> = buildOptions {
            addValue(it, "0 * * * *", "CronSchedule.Panel.Common.OncePerHour")
            addValue(it, "0 0,12 * * *", "CronSchedule.Panel.Common.TwicePerDay")
            addValue(it, "0 0 * * *", "CronSchedule.Panel.Common.OncePerDay")
            addValue(it, "0 0 * * Sun", "CronSchedule.Panel.Common.OncePerWeek")
            addValue(it, "0 0 1,15 * *", "CronSchedule.Panel.Common.TwicePerMonth")
            addValue(it, "0 0 1 * *", "CronSchedule.Panel.Common.FirstOfMonth")
            addValue(it, "0 0 1-7 * Mon", "CronSchedule.Panel.Common.FirstMondayOfMonth")
            addValue(it, "0 0 L * *", "CronSchedule.Panel.Common.LastOfMonth")
            addValue(it, "0 0 1 1 *", "CronSchedule.Panel.Common.OncePerYear")
        }

        /**
         * Raw strings in the same order as commonOptions, searched by updateCommonCombobox with an
         * exact match.
         */
        private val commonValues: List<String> = commonOptions.mapTo(ArrayList<String>()) { it.cronValue }

        /**
         * Minute labels are built here rather than localized, e.g. 5 gives ":5 (5)".
         */
        private val minutesOptions: List<CronDescription> = buildOptions {
            addValue(it, "*", "CronSchedule.Panel.Minute.EveryMinute")
            for (i in 0..59) {
                it.add(CronDescription(i, ":$i ($i)"))
            }
        }

        /**
         * Uses the default locale's symbols for the AM/PM, month and weekday names below.
         */
        private val dateFormatSymbols = DateFormatSymbols()

        /**
         * Hours 1..11 take the AM marker, 12 has its own Noon key, and 13..23 take the PM marker
         * after subtracting 12, e.g. 15 becomes "3 <pm> (15)".
         */
        private val hoursOptions: List<CronDescription> = buildOptions {
            addValue(it, "*", "CronSchedule.Panel.Hour.EveryHour")
            addValue(it, "*/2", "CronSchedule.Panel.Hour.EveryOtherHour")
            addValue(it, "*/6", "CronSchedule.Panel.Hour.EverySixHours")
            addValue(it, "*/12", "CronSchedule.Panel.Hour.EveryTwelveHours")
            addValue(it, "0", "CronSchedule.Panel.Hour.Midnight")
            val amPmStrings = dateFormatSymbols.amPmStrings
            val am = amPmStrings[Calendar.AM]
            val pm = amPmStrings[Calendar.PM]
            for (i in 1..11) {
                it.add(CronDescription(i, "$i $am ($i)"))
            }
            addValue(it, "12", "CronSchedule.Panel.Hour.Noon")
            for (i in 13..23) {
                it.add(CronDescription(i, "${i - 12} $pm ($i)"))
            }
        }

        /**
         * Each day number has its own bundle key, e.g. 7 uses "CronSchedule.Panel.Day.7".
         */
        private val daysOptions: List<CronDescription> = buildOptions {
            addValue(it, "*", "CronSchedule.Panel.Day.EveryDay")
            addValue(it, "*/2", "CronSchedule.Panel.Day.EveryOtherDay")
            addValue(it, "1,15", "CronSchedule.Panel.Day.TwicePerMonth")
            addValue(it, "L", "CronSchedule.Panel.Day.LastOfMonth")
            for (i in 1..31) {
                addValue(it, i.toString(), "CronSchedule.Panel.Day.$i")
            }
        }

        /**
         * Cron months run 1..12 but the months array is 0-based, hence months[month - 1]; e.g. 3
         * reads months[2].
         */
        private val monthsOptions: List<CronDescription> = buildOptions {
            addValue(it, "*", "CronSchedule.Panel.Month.EveryMonth")
            addValue(it, "*/2", "CronSchedule.Panel.Month.EveryOtherMonth")
            addValue(it, "*/3", "CronSchedule.Panel.Month.EveryThirdMonth")
            addValue(it, "1,7", "CronSchedule.Panel.Month.EverySixthMonth")
            val months = dateFormatSymbols.months
            for (month in 1..12) {
                it.add(
                    CronDescription(month, "${months[month - 1]} ($month)")
                )
            }
        }

        /**
         * Cron weekday 0 is Sunday, while the weekdays array follows Calendar constants with
         * SUNDAY = 1, hence the + 1; e.g. 0 reads weekdays[1].
         */
        private val weekdaysOptions: List<CronDescription> = buildOptions {
            addValue(it, "*", "CronSchedule.Panel.Weekday.EveryDay")
            addValue(it, "1-5", "CronSchedule.Panel.Weekday.EveryWeekday")
            addValue(it, "0,6", "CronSchedule.Panel.Weekday.EveryWeekendDay")
            val weekdays = dateFormatSymbols.weekdays
            for (dayOfTheWeek in 0..6) {
                it.add(
                    CronDescription(dayOfTheWeek, "${weekdays[dayOfTheWeek + 1]} ($dayOfTheWeek)")
                )
            }
        }

        /**
         * Creates a mutable list, lets block fill it, and returns it typed as a read-only List.
         */
        private inline fun buildOptions(block: (MutableList<CronDescription>) -> Unit): List<CronDescription> =
            ArrayList<CronDescription>()
                .also(block)

        /**
         * Prepends the localized custom label, which is what gives every combo box index 0 its
         * custom meaning and shifts presets by one.
         */
        private fun withCustom(list: List<CronDescription>): List<String> =
            ArrayList<String>().apply {
                add(BundleUtil.i18n("CronSchedule.Panel.Custom"))
                addAll(list.map { it.description })
            }


        private fun addValue(list: MutableList<CronDescription>, cronValue: String, bundleKey: String) {
            list.add(
                CronDescription(
                    cronValue,
                    BundleUtil.i18n(bundleKey) + " ($cronValue)"
                )
            )
        }

        /**
         * Property name passed to firePropertyChange; listeners must register with this name.
         */
        const val CRON_STRING_PROPERTY = "cronString"
    }

    /**
     * One editor per cron field, in the same order the cronString getter joins them.
     */
    private val minuteEditor = CronPartEditor("Minutes", minutesOptions, CronMinutesExpressionBuilder)

    private val hourEditor = CronPartEditor("Hours", hoursOptions, CronHoursExpressionBuilder)

    private val daysEditor = CronPartEditor("Days", daysOptions, CronDaysExpressionBuilder)

    private val monthsEditor = CronPartEditor("Months", monthsOptions, CronMonthsExpressionBuilder)

    private val weekdaysEditor = CronPartEditor("Weekdays", weekdaysOptions, CronWeekdaysExpressionBuilder)

    private val commonComboBox = JComboBox(Vector(withCustom(commonOptions))).apply {

        addActionListener {
            val index = selectedIndex
            // Index 0 is custom and changes nothing; any other index replaces all five parts via
            // the cronString setter.
            if (index > 0) {
                // -1 to account for "custom" item at top
                cronString = commonValues[index - 1]
            }
        }
    }

    /**
     * Joins the parts with orWildcard, e.g. minutes "0", an empty hours part and the rest "*" give
     * "0 * * * *".
     */
    var cronString: String
        get() = CronExpression(
            orWildcard(minuteEditor.value),
            orWildcard(hourEditor.value),
            orWildcard(daysEditor.value),
            orWildcard(monthsEditor.value),
            orWildcard(weekdaysEditor.value)
        ).toString()

        set(value) {
            // Fields missing from value stay "*", and fields beyond the fifth are ignored.
            val expression = CronExpression.fromString(value)
            try {
                // Stays true while the five parts are assigned and is cleared in finally even if
                // an assignment throws.
                lockout = true
                minuteEditor.value = expression.minutes
                hourEditor.value = expression.hours
                daysEditor.value = expression.days
                monthsEditor.value = expression.months
                weekdaysEditor.value = expression.weekdays
            } finally {
                lockout = false
            }
            // Passing null as the old value means PropertyChangeSupport does not drop the event as
            // an unchanged value.
            firePropertyChange(CRON_STRING_PROPERTY, null, cronString)
        }

    /**
     * True only during the cronString setter's part assignments.
     */
    internal var lockout = false

    /**
     * Same firing as the setter, reading the current joined string, with a null old value so the
     * event is not suppressed.
     */
    internal fun fireCronStringChange() = firePropertyChange(CRON_STRING_PROPERTY, null, cronString)

    /**
     * Readable everywhere but settable only inside this module; starts true.
     */
    var lastEditValid = true
        internal set

    /**
     * Layout order: the header spans both columns, then the common combo box fills a full row,
     * then the five editors follow in cron field order.
     */
    init {
        add(
            HeaderLabel.forKey("CronSchedule.Panel.CommonSettings"),
            "span"
        )
        add(commonComboBox, "growx, span")

        addEditor(minuteEditor)
        addEditor(hourEditor)
        addEditor(daysEditor)
        addEditor(monthsEditor)
        addEditor(weekdaysEditor)
    }

    /**
     * Under "wrap 2" the label spans both columns and takes its own row; the text field then grows
     * in the first column, and "sizegroup" gives every part combo box the same size.
     */
    private fun addEditor(editor: CronPartEditor) {
        add(editor.label, "span 2")
        add(editor.validatedTextField, "growx")
        add(editor.comboBox, "sizegroup")
    }

    internal fun updateCommonCombobox() {
        // A string that is not a preset gives -1, which becomes index 0 (custom); e.g. "0 0 * * *"
        // gives 2, so index 3 is selected.
        val index = commonValues.indexOf(cronString)
        commonComboBox.selectedIndex = index + 1
    }

    override fun setEnabled(enabled: Boolean) {
        // Applies to each direct child added in init, not only to the panel itself.
        for (component in components) {
            component.isEnabled = enabled
        }
        super.setEnabled(enabled)
    }


    /**
     * Every field defaults to "*", so missing fields mean "any".
     */
    data class CronExpression(
        val minutes: String = "*",
        val hours: String = "*",
        val days: String = "*",
        val months: String = "*",
        val weekdays: String = "*"
    ) {
        /**
         * Single spaces between fields, so fromString(toString()) gives back the same fields when
         * none of them contains whitespace.
         */
        override fun toString() = "$minutes $hours $days $months $weekdays"

        /**
         * Apply declared rules to the expression.
         *
         * The rules are:
         *
         *  - Verify the expression is valid according to cron4j's SchedulingPattern.validate
         *  - Validate that no expression element starts with an operator ('-', '/', ',')
         *
         *  @return `true` if the rules hold for this instance
         */
        fun validate() =
            toString().run {
                // The operator check runs first, and && skips cron4j validation when it fails.
                validateOperators(this) &&
                        SchedulingPattern.validate(this)
            }

        companion object {

            private val whitespaces = Pattern.compile("\\s+")

            fun fromString(value: String): CronExpression =
                value.split(whitespaces).run {
                    // missing trailing fields default to wildcards
                    when (size) {
                        0 -> CronExpression()
                        1 -> CronExpression(this[0])
                        2 -> CronExpression(this[0], this[1])
                        3 -> CronExpression(this[0], this[1], this[2])
                        4 -> CronExpression(this[0], this[1], this[2], this[3])
                        else -> CronExpression(this[0], this[1], this[2], this[3], this[4])
                    }
                }

            private fun validateOperators(expr: String) =
                expr.split(whitespaces)
                    .asSequence()
                    .filter { it.isNotEmpty() }
                    .filter { "/-,".contains(it.first()) }
                    .none()
        }
    }

    /**
     * Pairs raw cron text with its display label; the Int constructor serves the numeric presets.
     */
    internal data class CronDescription(
        val cronValue: String,
        val description: String
    ) {
        /**
         * Stores the number as its decimal text, e.g. 7 becomes "7".
         */
        constructor(cronValue: Int, description: String) : this(cronValue.toString(), description)
    }

    /**
     * Inner class so the editor's text field and value delegate can be handed the enclosing panel.
     */
    internal inner class CronPartEditor(
        bundleKeyName: String,
        options: List<CronDescription>,
        expressionBuilder: (String) -> CronExpression
    ) {
        /**
         * The text field starts at "*" with a width of 6 columns.
         */
        val validatedTextField: ValidatedTextField =
            CronPartValidatedTextField(
                expressionBuilder,
                this@CronScheduleEditor,
                bundleKeyName,
                JTextField("*", 6)
            )

        /**
         * Parallel to options, so combo index i maps to optionsValues[i - 1].
         */
        private val optionsValues = options.map { it.cronValue }

        val comboBox = JComboBox(
            Vector(withCustom(options))
        ).apply {
            // Index 1 is the first preset, and every option list here starts with "*".
            selectedIndex = 1 // select the first option, the wildcard
        }

        /**
         * Starts as "*"; reads and writes go through CronPartSpecialObservable, which receives
         * both this editor and the panel.
         */
        var value: String by CronPartSpecialObservable(
            "*",
            this,
            this@CronScheduleEditor
        )

        /**
         * Header key is built from bundleKeyName, e.g. "CronSchedule.Panel.Minutes".
         */
        val label: HeaderLabel = HeaderLabel.forKey("CronSchedule.Panel.$bundleKeyName")

        fun onUpdate() {
            val index = optionsValues.indexOf(validatedTextField.field.text)
            if (index >= 0) {
                comboBox.selectedIndex = index + 1
            } else {
                comboBox.selectedIndex = 0
            }
        }


        init {
            // Syncs the combo box when the user presses Enter and when the field loses focus.
            Listen.toAction(validatedTextField.field, ::onUpdate)
            Listen.toFocusLost(validatedTextField.field, ::onUpdate)

            comboBox.addActionListener {
                val index = comboBox.selectedIndex
                // A preset assigns its raw value; custom reassigns whatever is currently typed in
                // the field.
                value = if (index > 0) {
                    // -1 to account for "custom" item at top
                    optionsValues[index - 1]
                } else {
                    // custom item selected
                    validatedTextField.field.text
                }
            }
        }
    }
}
