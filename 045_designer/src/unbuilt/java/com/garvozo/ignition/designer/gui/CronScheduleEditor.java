/*
 * Builds a Swing panel for editing a five-field cron pattern (minute, hour, day of month, month,
 * weekday) and reports each composed pattern as a property change. Every field has a text field,
 * checked by a validator that embeds the text in an otherwise all-"*" pattern and asks cron4j's
 * SchedulingPattern whether it parses. Every field also has a combo box whose index 0 is "Custom",
 * followed by the field's preset list and then one entry per numeric value. Pressing Enter in or
 * leaving a text field moves its combo to the matching entry, and picking a combo entry writes its
 * value into the text field. Picking a common schedule rewrites all five fields through
 * setCronString, and each of these paths ends in updateCommonCombobox, which reselects the common
 * entry and fires the property. The constructor must create validators and combo boxes before
 * initUI places them.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that contains components which enable users to define a Unix cron schedule.
 * This is a callback-oriented class, monitor ({@link #CRON_STRING_PROPERTY}) to receive
 * updates to the panel state.
 */
public class CronScheduleEditor extends JPanel {
    /** Name of this components property that stores the value of the cron expression represented. */
    public static final String CRON_STRING_PROPERTY = "cronString";

    /**
     * Column count given to each text field, which sets its preferred width rather than limiting
     * how much can be typed.
     */
    static final int TEXT_FIELD_LENGTH = 6;

    /**
     * Full patterns offered by the common combo box, where list position i appears at combo index
     * i + 1. initComboBoxes labels these by fixed positions 0 to 8, so reordering or adding
     * entries means changing those labels too. Matching is exact string equality, so "0 0 * * 0"
     * would not select the weekly entry written with "Sun".
     */
    static final List<String> commonCronList = Arrays.asList(
        "0 * * * *",     // once per hour
        "0 0,12 * * *",  // twice per day
        "0 0 * * *",     // once per day
        "0 0 * * Sun",   // once per week
        "0 0 1,15 * *",  // twice per month
        "0 0 1 * *",     // first of every month
        "0 0 1-7 * Mon", // first monday of every month
        "0 0 L * *",     // last day of every month
        "0 0 1 1 *"      // once per year
    );

    /**
     * Presets for each field are shown between "Custom" and the numeric entries. Each list's size
     * decides where numeric values start in its combo, and handleComboBox and updateTextField both
     * derive indices from it. Minutes have no presets, so minute m sits at combo index m + 1.
     */
    static final List<String> minutesCronList = new ArrayList<>(); // no "common" cron expressions for minutes
    static final List<String> hoursCronList = Arrays.asList("*", "*/2", "*/6", "*/12");
    static final List<String> daysCronList = Arrays.asList("*", "*/2", "1,15", "L");
    static final List<String> monthsCronList = Arrays.asList("*", "*/2", "*/3", "1,7");
    /**
     * Weekday numbers use cron's 0 for Sunday, matching the entries built from DateFormatSymbols
     * in initComboBoxes; "1-5" covers Monday to Friday and "0,6" the weekend.
     */
    static final List<String> weekdaysCronList = Arrays.asList("*", "1-5", "0,6");

    /**
     * Each field combo holds "Custom" at index 0, then its presets, then its numeric values
     * ascending from the field's lower bound; the common combo holds "Custom" followed by the
     * common patterns.
     */
    JComboBox commonComboBox;
    JComboBox minutesComboBox;
    JComboBox hoursComboBox;
    JComboBox daysComboBox;
    JComboBox monthsComboBox;
    JComboBox weekdaysComboBox;

    /**
     * Each validator is built around the matching text field below in initValidators, and these
     * validators are the components initUI puts in the layout.
     */
    ValidatedTextField minutesValidator;
    ValidatedTextField hoursValidator;
    ValidatedTextField daysValidator;
    ValidatedTextField monthsValidator;
    ValidatedTextField weekdaysValidator;

    /**
     * The text fields hold the pattern itself: getCronString reads only these, and the combo boxes
     * just mirror their contents.
     */
    JTextField minutesTextField = new JTextField(TEXT_FIELD_LENGTH);
    JTextField hoursTextField = new JTextField(TEXT_FIELD_LENGTH);
    JTextField daysTextField = new JTextField(TEXT_FIELD_LENGTH);
    JTextField monthsTextField = new JTextField(TEXT_FIELD_LENGTH);
    JTextField weekdaysTextField = new JTextField(TEXT_FIELD_LENGTH);

    /**
     * Label texts are looked up once here and never set again.
     */
    JLabel commonLabel = new JLabel(BundleUtil.i18n("CronSchedule.Panel.CommonSettings"));
    JLabel minutesLabel = new JLabel(BundleUtil.i18n("CronSchedule.Panel.Minutes"));
    JLabel hoursLabel = new JLabel(BundleUtil.i18n("CronSchedule.Panel.Hours"));
    JLabel daysLabel = new JLabel(BundleUtil.i18n("CronSchedule.Panel.Days"));
    JLabel monthsLabel = new JLabel(BundleUtil.i18n("CronSchedule.Panel.Months"));
    JLabel weekdaysLabel = new JLabel(BundleUtil.i18n("CronSchedule.Panel.Weekdays"));

    /**
     * initValidators needs the text fields from the field initializers, and initUI adds validators
     * and combo boxes, so both must exist first. No pattern is set here, so until setCronString is
     * called every text field is empty and getCronString returns "* * * * *".
     */
    public CronScheduleEditor() {
        initValidators();
        initTextFields();
        initComboBoxes();

        initUI();
    }

    private void initValidators() {
        minutesValidator = new ValidatedTextField(minutesTextField) {

            @Override
            protected String validate(String textValue) {
                StringBuilder cronStr = new StringBuilder(getTextOrDefault(textValue));
                cronStr.append(" * * * *");
                if (SchedulingPattern.validate(cronStr.toString())) {
                    return null;
                } else {
                    return BundleUtil.i18n("CronSchedule.Panel.InvalidMinutes", textValue);
                }
            }
        };

        hoursValidator = new ValidatedTextField(hoursTextField) {

            @Override
            protected String validate(String textValue) {
                StringBuilder cronStr = new StringBuilder("* ");
                cronStr.append(getTextOrDefault(textValue)).append(" * * *");
                if (SchedulingPattern.validate(cronStr.toString())) {
                    return null;
                } else {
                    return BundleUtil.i18n("CronSchedule.Panel.InvalidHours", textValue);
                }
            }
        };

        daysValidator = new ValidatedTextField(daysTextField) {

            @Override
            protected String validate(String textValue) {
                StringBuilder cronSB = new StringBuilder("* * ")
                    .append(getTextOrDefault(textValue));
                cronSB.append(" * *");
                if (SchedulingPattern.validate(cronSB.toString())) {
                    return null;
                } else {
                    return BundleUtil.i18n("CronSchedule.Panel.InvalidDays", textValue);
                }
            }
        };

        monthsValidator = new ValidatedTextField(monthsTextField) {

            @Override
            protected String validate(String textValue) {
                StringBuilder cronSB = new StringBuilder("* * * ")
                    .append(getTextOrDefault(textValue));
                cronSB.append(" *");
                if (SchedulingPattern.validate(cronSB.toString())) {
                    return null;
                } else {
                    return BundleUtil.i18n("CronSchedule.Panel.InvalidMonths", textValue);
                }
            }
        };

        weekdaysValidator = new ValidatedTextField(weekdaysTextField) {

            @Override
            protected String validate(String textValue) {
                // Weekday is the last slot, so nothing follows the text; "Mon" is checked as "* *
                // * * Mon".
                StringBuilder cronSB = new StringBuilder("* * * * ")
                    .append(getTextOrDefault(textValue));
                if (SchedulingPattern.validate(cronSB.toString())) {
                    return null;
                } else {
                    return BundleUtil.i18n("CronSchedule.Panel.InvalidWeekdays", textValue);
                }
            }
        };
    }

    /**
     * Gives each text field an Enter listener and a focus-lost listener that both resync that
     * field's combo and then the common combo. updateCommonCombobox reads only the text fields, so
     * the pattern it fires is composed from what was typed. Validation results are not consulted
     * here, so rejected text still flows into the combos and the fired property.
     */
    private void initTextFields() {
        minutesTextField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateMinutesCombobox();
                updateCommonCombobox();
            }
        });

        // Leaving the field commits the text just as Enter does, so an edit is picked up even when
        // Enter is never pressed.
        minutesTextField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                // noop
            }

            @Override
            public void focusLost(FocusEvent e) {
                updateMinutesCombobox();
                updateCommonCombobox();
            }
        });

        hoursTextField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateHoursCombobox();
                updateCommonCombobox();
            }
        });

        hoursTextField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                // noop
            }

            @Override
            public void focusLost(FocusEvent e) {
                updateHoursCombobox();
                updateCommonCombobox();
            }
        });

        daysTextField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateDaysCombobox();
                updateCommonCombobox();
            }
        });


        daysTextField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                // noop
            }

            @Override
            public void focusLost(FocusEvent e) {
                updateDaysCombobox();
                updateCommonCombobox();
            }
        });

        monthsTextField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateMonthsCombobox();
                updateCommonCombobox();
            }
        });

        monthsTextField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                // noop
            }

            @Override
            public void focusLost(FocusEvent e) {
                updateMonthsCombobox();
                updateCommonCombobox();
            }
        });

        weekdaysTextField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateWeekdaysCombobox();
                updateCommonCombobox();
            }
        });

        weekdaysTextField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                // noop
            }

            @Override
            public void focusLost(FocusEvent e) {
                updateWeekdaysCombobox();
                updateCommonCombobox();
            }
        });
    }

    /**
     * Composes the pattern from the text fields and selects the common entry equal to it; indexOf
     * gives -1 when nothing matches, which lands on index 0, "Custom". Example: "0 0 * * *" is
     * position 2 of commonCronList, so index 3 is selected. The old value passed is null, so
     * PropertyChangeSupport notifies listeners on every call even when the pattern is unchanged.
     */
    private void updateCommonCombobox() {
        String cronString = getCronString();
        int index = commonCronList.indexOf(cronString);
        commonComboBox.setSelectedIndex(index + 1);
        firePropertyChange(CRON_STRING_PROPERTY, null, cronString);
    }

    /**
     * Bounds below are inclusive lower and exclusive upper: minutes 0–59, hours 0–23, days 1–31,
     * months 1–12, weekdays 0–6. They must agree with the numeric entries built in initComboBoxes.
     */
    private void updateMinutesCombobox() {
        handleComboBox(getTextOrDefault(minutesTextField.getText()), 0, 60,
            minutesComboBox, minutesCronList);
    }

    private void updateHoursCombobox() {
        handleComboBox(getTextOrDefault(hoursTextField.getText()), 0, 24,
            hoursComboBox, hoursCronList);
    }

    private void updateDaysCombobox() {
        // Days start at 1, so the lower bound shifts indices back by one: "1" selects index 5,
        // just after the four presets.
        handleComboBox(getTextOrDefault(daysTextField.getText()), 1, 32,
            daysComboBox, daysCronList);
    }

    private void updateMonthsCombobox() {
        handleComboBox(getTextOrDefault(monthsTextField.getText()), 1, 13,
            monthsComboBox, monthsCronList);
    }

    private void updateWeekdaysCombobox() {
        // Only 0 to 6 have weekday entries, so any other number, such as 7, shows "Custom".
        handleComboBox(getTextOrDefault(weekdaysTextField.getText()), 0, 7,
            weekdaysComboBox, weekdaysCronList);
    }

    private void handleComboBox(String cronStringlet, int lowerBound, int upperBound,
        JComboBox comboBox, List<String> cronList) {

        try {
            int index = Integer.parseInt(cronStringlet);
            if (index >= lowerBound && index < upperBound) {
                comboBox.setSelectedIndex(index + cronList.size() + 1 - lowerBound);
            } else {
                comboBox.setSelectedIndex(0); // invalid value leads to "custom"
            }
        } catch (NumberFormatException ex) {
            int index = cronList.indexOf(cronStringlet);
            comboBox.setSelectedIndex(index + 1);
        }
    }

    /**
     * Builds the six combo boxes and their listeners. Every description list must follow the order
     * the index arithmetic expects: "Custom", the presets in list order, then numeric values
     * ascending from the field's lower bound. Each description appends the cron text it stands for
     * in parentheses.
     */
    public void initComboBoxes() {

        List<String> commonDescriptions = new ArrayList<>(commonCronList.size() + 1);
        commonDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        commonDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Common.OncePerHour") +
            " (" + commonCronList.get(0) + ")");
        commonDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Common.TwicePerDay") +
            " (" + commonCronList.get(1) + ")");
        commonDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Common.OncePerDay") +
            " (" + commonCronList.get(2) + ")");
        commonDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Common.OncePerWeek") +
            " (" + commonCronList.get(3) + ")");
        commonDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Common.TwicePerMonth") +
            " (" + commonCronList.get(4) + ")");
        commonDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Common.FirstOfMonth") +
            " (" + commonCronList.get(5) + ")");
        commonDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Common.FirstMondayOfMonth") +
            " (" + commonCronList.get(6) + ")");
        commonDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Common.LastOfMonth") +
            " (" + commonCronList.get(7) + ")");
        commonDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Common.OncePerYear") +
            " (" + commonCronList.get(8) + ")");

        // Minutes have no presets, so entry i + 1 is minute i, shown like ":05 (5)".
        List<String> minutesDescriptions = new ArrayList<>(60);
        minutesDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        for (int i = 0; i < 60; i++) {
            minutesDescriptions.add(String.format(":%02d (%d)", i, i));
        }

        List<String> hoursDescriptions = new ArrayList<>(hoursCronList.size() + 24 + 1);
        hoursDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        hoursDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Hour.EveryHour") +
            " (" + hoursCronList.get(0) + ")");
        hoursDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Hour.EveryOtherHour") +
            " (" + hoursCronList.get(1) + ")");
        hoursDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Hour.EverySixHours") +
            " (" + hoursCronList.get(2) + ")");
        hoursDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Hour.EveryTwelveHours") +
            " (" + hoursCronList.get(3) + ")");
        // Hour entries after the presets run 0 to 23 in order: midnight at index 5, then 1 to 11
        // through the AM text, noon at index 17, then 13 to 23 through the PM text, which is given
        // the 12-hour number i - 12.
        hoursDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Hour.Midnight") + " (0)");
        for (int i = 1; i < 12; i++) {
            hoursDescriptions.add(String.format(BundleUtil.i18n("CronSchedule.Panel.Hour.AM", i) + " (%d)", i));
        }
        hoursDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Hour.Noon") + " (12)");
        for (int i = 13; i < 24; i++) {
            hoursDescriptions.add(String.format(BundleUtil.i18n("CronSchedule.Panel.Hour.PM", i-12) + " (%d)", i));
        }

        List<String> daysDescriptions = new ArrayList<>(daysCronList.size() + 31 + 1);
        daysDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        daysDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Day.EveryDay") +
            " (" + daysCronList.get(0) + ")");
        daysDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Day.EveryOtherDay") +
            " (" + daysCronList.get(1) + ")");
        daysDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Day.TwicePerMonth") +
            " (" + daysCronList.get(2) + ")");
        daysDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Day.LastOfMonth") +
            " (" + daysCronList.get(3) + ")");
        // Each day number is looked up under its own key, "CronSchedule.Panel.Day.1" through
        // "CronSchedule.Panel.Day.31".
        for (int i = 1; i <= 31; i++) {
            daysDescriptions.add(BundleUtil.i18n(String.format("CronSchedule.Panel.Day.%d", i)) +
                " (" + i + ")");
        }

        List<String> monthsDescriptions = new ArrayList<>(monthsCronList.size() + 12 + 1);
        monthsDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        monthsDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Month.EveryMonth") +
            " (" + monthsCronList.get(0) + ")");
        monthsDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Month.EveryOtherMonth") +
            " (" + monthsCronList.get(1) + ")");
        monthsDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Month.EveryThirdMonth") +
            " (" + monthsCronList.get(2) + ")");
        monthsDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Month.EverySixthMonth") +
            " (" + monthsCronList.get(3) + ")");
        // Month and weekday names come from DateFormatSymbols for the default locale, not from the
        // bundle. getMonths is zero-based, so month i reads months[i - 1].
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        for (int i = 1; i <= 12; i++) {
            monthsDescriptions.add(months[i-1] + " (" + i + ")");
        }

        List<String> weekdaysDescriptions = new ArrayList<>(weekdaysCronList.size() + 7 + 1);
        weekdaysDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        weekdaysDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Weekday.EveryDay") +
            " (" + weekdaysCronList.get(0) + ")");
        weekdaysDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Weekday.EveryWeekday") +
            " (" + weekdaysCronList.get(1) + ")");
        weekdaysDescriptions.add(BundleUtil.i18n("CronSchedule.Panel.Weekday.EveryWeekendDay") +
            " (" + weekdaysCronList.get(2) + ")");
        // getWeekdays is indexed by Calendar constants, with Sunday at 1 through Saturday at 7 and
        // slot 0 empty, so each name is moved down one to cron's numbering where Sunday is 0.
        String[] weekdays = dfs.getWeekdays();
        weekdaysDescriptions.add(weekdays[1] + " (0)");
        weekdaysDescriptions.add(weekdays[2] + " (1)");
        weekdaysDescriptions.add(weekdays[3] + " (2)");
        weekdaysDescriptions.add(weekdays[4] + " (3)");
        weekdaysDescriptions.add(weekdays[5] + " (4)");
        weekdaysDescriptions.add(weekdays[6] + " (5)");
        weekdaysDescriptions.add(weekdays[7] + " (6)");

        // The listeners work from the selected index rather than the item, so only the order of
        // these description lists matters to them.
        commonComboBox = new JComboBox(commonDescriptions.toArray());
        minutesComboBox = new JComboBox(minutesDescriptions.toArray());
        hoursComboBox = new JComboBox(hoursDescriptions.toArray());
        daysComboBox = new JComboBox(daysDescriptions.toArray());
        monthsComboBox = new JComboBox(monthsDescriptions.toArray());
        weekdaysComboBox = new JComboBox(weekdaysDescriptions.toArray());

        // All five field combos share a 400-pixel preferred width so the rows line up, with height
        // taken from the minutes combo's own preferred height; the common combo keeps its natural
        // size.
        Dimension preferredSize = new Dimension(400, minutesComboBox.getPreferredSize().height);
        minutesComboBox.setPreferredSize(preferredSize);
        hoursComboBox.setPreferredSize(preferredSize);
        daysComboBox.setPreferredSize(preferredSize);
        monthsComboBox.setPreferredSize(preferredSize);
        weekdaysComboBox.setPreferredSize(preferredSize);

        // Choosing a common entry pushes its full pattern through setCronString, which rewrites
        // all five text fields and resyncs every combo; choosing "Custom" changes nothing.
        commonComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int index = commonComboBox.getSelectedIndex();
                if (index > 0) { // index zero is "custom"
                    String cronStr = commonCronList.get(index - 1);
                    setCronString(cronStr);
                    // comboboxes are updated by setCronString, no need to call methods here
                }
            }
        });

        // The last argument is the field's lower bound, used to turn a combo index back into a
        // number; days and months start at 1.
        minutesComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateTextField(minutesComboBox, minutesTextField, minutesCronList, 0);
            }
        });

        hoursComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateTextField(hoursComboBox, hoursTextField, hoursCronList, 0);
            }
        });

        daysComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateTextField(daysComboBox, daysTextField, daysCronList, 1);
            }
        });

        monthsComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateTextField(monthsComboBox, monthsTextField, monthsCronList, 1);
            }
        });

        weekdaysComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateTextField(weekdaysComboBox, weekdaysTextField, weekdaysCronList, 0);
            }
        });
    }

    /**
     * Reverses handleComboBox by writing the selected entry's value into the text field, then
     * refreshing the common combo and firing the property. Indices 1 up to the preset count give
     * the preset text, and higher indices give index - presets - 1 + offset, so days index 19
     * gives 19 - 4 - 1 + 1 = 15 and hours index 11 gives 6. Index 0, "Custom", leaves the text as
     * it is and fires nothing.
     */
    private void updateTextField(JComboBox comboBox, JTextField textField, List<String> cronList, int offset) {
        int index = comboBox.getSelectedIndex();
        if (index > 0) { // index zero is "custom"
            if (index <= cronList.size()) {
                textField.setText(cronList.get(index-1));
            } else {
                textField.setText(Integer.toString(index - cronList.size() - 1 + offset));
            }
            updateCommonCombobox();
        }
    }

    /**
     * Enables or disables every text field, combo box and label together. They stay visible and
     * keep their contents, and the validator components are not touched here.
     */
    public void showDetails(boolean doShow) {
        minutesTextField.setEnabled(doShow);
        hoursTextField.setEnabled(doShow);
        daysTextField.setEnabled(doShow);
        monthsTextField.setEnabled(doShow);
        weekdaysTextField.setEnabled(doShow);

        commonComboBox.setEnabled(doShow);
        minutesComboBox.setEnabled(doShow);
        hoursComboBox.setEnabled(doShow);
        daysComboBox.setEnabled(doShow);
        monthsComboBox.setEnabled(doShow);
        weekdaysComboBox.setEnabled(doShow);

        commonLabel.setEnabled(doShow);
        minutesLabel.setEnabled(doShow);
        hoursLabel.setEnabled(doShow);
        daysLabel.setEnabled(doShow);
        monthsLabel.setEnabled(doShow);
        weekdaysLabel.setEnabled(doShow);
    }

    /**
     * Lays the editor out in a MigLayout sub-panel. The common row spans the validator and combo
     * columns, each field row holds a label, a validator and a combo, and "wrap" starts the next
     * row. The sub-panel is then added under this panel's default layout.
     */
    private void initUI() {
        JPanel metaPanel = new JPanel(new MigLayout());

        metaPanel.add(commonLabel);
        metaPanel.add(commonComboBox, "span 2, wrap");

        metaPanel.add(minutesLabel);
        metaPanel.add(minutesValidator);
        metaPanel.add(minutesComboBox, "wrap");

        metaPanel.add(hoursLabel);
        metaPanel.add(hoursValidator);
        metaPanel.add(hoursComboBox, "wrap");

        metaPanel.add(daysLabel);
        metaPanel.add(daysValidator);
        metaPanel.add(daysComboBox, "wrap");

        metaPanel.add(monthsLabel);
        metaPanel.add(monthsValidator);
        metaPanel.add(monthsComboBox, "wrap");

        metaPanel.add(weekdaysLabel);
        metaPanel.add(weekdaysValidator);
        metaPanel.add(weekdaysComboBox, "wrap");

        add(metaPanel);
    }

    /**
     * Null or empty text stands for "*", so a blank field means every value both when composing
     * the pattern and when validating it.
     */
    private String getTextOrDefault(String text) {
        if (text == null || text.isEmpty()) {
            return "*";
        } else {
            return text;
        }
    }

    /**
     * Joins the five text fields with single spaces in minute, hour, day, month, weekday order.
     * The text is used exactly as typed, so a field its validator rejects still appears in the
     * result.
     */
    public String getCronString() {
        StringBuilder cronSB = new StringBuilder(getTextOrDefault(minutesTextField.getText()));
        cronSB.append(" ").append(getTextOrDefault(hoursTextField.getText()));
        cronSB.append(" ").append(getTextOrDefault(daysTextField.getText()));
        cronSB.append(" ").append(getTextOrDefault(monthsTextField.getText()));
        cronSB.append(" ").append(getTextOrDefault(weekdaysTextField.getText()));
        return cronSB.toString();
    }

    /**
     * Splits on runs of whitespace, pads to five fields and writes them into the text fields. It
     * then resyncs each field combo before the common one, so the common match and the fired
     * property reflect the new text. For "0 12" the fields become 0, 12, *, *, * and getCronString
     * then returns "0 12 * * *". A null argument throws before any field changes.
     */
    public void setCronString(String cronString) {
        String[] fields = padFields(cronString.split("\\s+")); // convert to length 5
        minutesTextField.setText(fields[0]);
        hoursTextField.setText(fields[1]);
        daysTextField.setText(fields[2]);
        monthsTextField.setText(fields[3]);
        weekdaysTextField.setText(fields[4]);

        updateMinutesCombobox();
        updateHoursCombobox();
        updateDaysCombobox();
        updateMonthsCombobox();
        updateWeekdaysCombobox();
        updateCommonCombobox();
    }

    /**
     * Copies up to five tokens over a template of "*". Missing trailing fields stay "*" and tokens
     * past the fifth are dropped, so "1 2 3 4 5 6" keeps only 1 2 3 4 5.
     */
    private String[] padFields(String[] fields) {
        String[] temp = new String[]{"*", "*", "*", "*", "*"};
        for (int i=0; i<5; i++) {
            if (i < fields.length) {
                temp[i] = fields[i];
            }
        }
        return temp;
    }
}
