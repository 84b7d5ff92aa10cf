/*
 * Builds a Wicket panel for editing a five-field cron string (minute, hour, day of month, month,
 * weekday) that is bound to the panel's String model. Each field gets a row with a text field and
 * a dropdown of presets and single values, and a top dropdown offers whole common schedules. The
 * text fields, the dropdowns and the protected String fields are kept in step both ways. A text
 * edit selects the matching dropdown entry through handleComboBox, and a dropdown pick writes text
 * through updateTextField. After either change, updateCommonCombobox and updateCronDescriptor
 * rebuild the full string with getCronString, which also stores it back into the model; cron4j
 * checks single fields and cronparser describes the whole string in words.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.redhogs.cronparser.CronExpressionDescriptor;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

/**
 * The panel is the target object of every PropertyModel it creates, so its protected fields are
 * the live state that all AJAX handlers read and write.
 */
public class CronScheduleEditorPanel extends Panel implements Serializable {
    /**
     * Besides being sizes, these five counts identify a row: choices.size() - cronList.size() - 1
     * equals the number of numeric entries, e.g. hours 29 - 4 - 1 = 24, and validate,
     * updateTextField and handleComboBox compare that result against these constants.
     */
    public static final int MINUTES = 60;
    public static final int HOURS = 24;
    public static final int DAYS = 31;
    public static final int MONTHS = 12;
    public static final int WEEKDAYS = 7;
    private static final int TEXTFIELD_SIZE = 10;
    private static final int TEXTFIELD_MAXLENGTH = 100;
    /**
     * Order must line up with getCommonChoices, where entry i of this list is shown at dropdown
     * index i + 1 after "Custom". updateCommonCombobox matches by exact string, so each entry is
     * written in the single-space, five-field form that getCronString produces.
     */
    private static final List<String> commonCronList = Arrays.asList("0 * * * *",
                                                                     "0 0,12 * * *",
                                                                     "0 0 * * *",
                                                                     "0 0 * * Sun",
                                                                     "0 0 1,15 * *",
                                                                     "0 0 1 * *",
                                                                     "0 0 1-7 * Mon",
                                                                     "0 0 L * *",
                                                                     "0 0 1 1 *");
    /**
     * Left empty so the minutes row has no preset strings; getRow then seeds its text with "0"
     * instead of "*", and its row count works out to 61 - 0 - 1 = 60.
     */
    private static final List<String> minutesCronList = new ArrayList<String>();

    /**
     * Preset strings for each row; the string at position i appears in that row's dropdown at
     * index i + 1, and handleComboBox maps typed text back to it with indexOf.
     */
    private static final List<String> hoursCronList = Arrays.asList("*", "*/2", "*/6", "*/12");
    private static final List<String> daysCronList = Arrays.asList("*", "*/2", "1,15", "L");
    private static final List<String> monthsCronList = Arrays.asList("*", "*/2", "*/3", "1,7");
    private static final List<String> weekdaysCronList = Arrays.asList("*", "1-5", "6,7");

    // I18N Keys
    private static final String COMMON_LABEL_KEY = "CronSchedule.Panel.CommonSettings";
    private static final String MINUTES_LABEL_KEY = "CronSchedule.Panel.Minutes";
    private static final String HOURS_LABEL_KEY = "CronSchedule.Panel.Hours";
    private static final String DAYS_LABEL_KEY = "CronSchedule.Panel.Days";
    private static final String MONTHS_LABEL_KEY = "CronSchedule.Panel.Months";
    private static final String WEEKDAYS_LABEL_KEY = "CronSchedule.Panel.Weekdays";
    private static final String DESCRIPTOR_LABEL_KEY = "CronSchedule.Panel.CronDescriptor";
    /**
     * Shown in the descriptor label in place of a description while a row's text field holds input
     * that failed validation.
     */
    private static final String INVALID_DESCRIPTOR_KEY = "CronSchedule.Panel.CronDescriptor.Invalid";

    // Form elements
    private static final String FORM = "form";
    /**
     * Component ids; each must match a wicket:id in the panel's markup, and LABEL, DROPDOWN and
     * TEXTFIELD repeat once in every row.
     */
    private static final String TABLE = "table";
    private static final String TABLE_ROWS = "rows";
    private static final String LABEL = "label";
    private static final String DROPDOWN = "dropdown";
    private static final String TEXTFIELD = "textfield";
    private static final String COMMON_SETTINGS_LABEL = "common-settings-label";
    private static final String COMMON_SETTINGS_CHOICE = "common-settings-choice";
    private static final String DESCRIPTOR_LABEL = "descriptor-label";
    private static final String DESCRIPTOR_TITLE_LABEL = "descriptor-title-label";

    // PropertyModel names for string values for Wicket
    private static final String COMMON_SETTINGS_MODEL = "commonSelection";
    /**
     * These strings name the protected fields below, which PropertyModel reads and writes by
     * reflection, so renaming a field without its string only fails at runtime.
     */
    private static final String MINUTES_SELECTION_MODEL = "minutesSelection";
    private static final String HOURS_SELECTION_MODEL = "hoursSelection";
    private static final String DAYS_SELECTION_MODEL = "daysSelection";
    private static final String MONTHS_SELECTION_MODEL = "monthsSelection";
    private static final String WEEKDAYS_SELECTION_MODEL = "weekdaysSelection";
    private static final String MINUTES_INPUT_MODEL = "minutesInput";
    private static final String HOURS_INPUT_MODEL = "hoursInput";
    private static final String DAYS_INPUT_MODEL = "daysInput";
    private static final String MONTHS_INPUT_MODEL = "monthsInput";
    private static final String WEEKDAYS_INPUT_MODEL = "weekdaysInput";
    private static final String DESCRIPTOR_MODEL = "descriptorText";

    // Dynamically-updated values for what is represented in the dropdown and textfield components
    protected String commonSelection;
    /**
     * Selection fields hold the full display text of the chosen dropdown entry, such as ":05 (5)",
     * not a cron value.
     */
    protected String minutesSelection;
    protected String hoursSelection;
    protected String daysSelection;
    protected String monthsSelection;
    protected String weekdaysSelection;
    /**
     * Input fields hold the raw cron text of each field; getCronString reads null or empty as "*".
     */
    protected String minutesInput;
    protected String hoursInput;
    protected String daysInput;
    protected String monthsInput;
    protected String weekdaysInput;
    protected String descriptorText;
    /**
     * Kept as fields because the per-row AJAX handlers built in getRow must update and repaint the
     * common dropdown and the descriptor.
     */
    private DropDownChoice<String> commonChoice;
    private PropertyModel<String> commonModel;
    private Label descriptorLabel;
    private PropertyModel<String> descriptorModel;

    // Whether the last text field input passed validation
    private boolean isValid = true;

    public CronScheduleEditorPanel(String id, IModel<String> model) {
        // The model carries the cron string; any value it already holds is applied only after
        // every row has been built.
        super(id, model);

        final Form form = new Form(FORM);

        final WebMarkupContainer table = new WebMarkupContainer(TABLE);
        // Needed so that target.add(table) in the common dropdown handler can re-render the whole
        // table over AJAX.
        table.setOutputMarkupId(true);
        Label commonLabel = new Label(COMMON_SETTINGS_LABEL,
                                      new LenientResourceModel(COMMON_LABEL_KEY));
        commonModel = new PropertyModel<String>(this, COMMON_SETTINGS_MODEL);
        // Preselects index 1, the hourly preset "0 * * * *", which matches the defaults getRow
        // gives the rows (minutes "0", all others "*").
        commonModel.setObject(getCommonChoices().get(1));
        commonChoice = new DropDownChoice<String>(COMMON_SETTINGS_CHOICE, commonModel, getCommonChoices());
        // Index 0 of the list is "Custom", so no separate null entry is offered.
        commonChoice.setNullValid(false);
        commonChoice.setOutputMarkupId(true);
        commonChoice.add(new AjaxFormComponentUpdatingBehavior("change") {
            protected void onUpdate(AjaxRequestTarget target) {
                // Maps the chosen display text back to its position; index 0 is "Custom", so
                // choosing it leaves every field as typed.
                int index = getCommonChoices().indexOf(commonModel.getObject());

                // Group of common menu strings starts with header
                if(index > 0) {
                    // Dropdown index i corresponds to commonCronList entry i - 1, e.g. index 3
                    // gives "0 0 * * *".
                    String cronString = commonCronList.get(index - 1);
                    setCronString(cronString);
                }

                // Also stores the rebuilt string in the model, since getCronString is called
                // inside.
                updateCronDescriptor();
                // Repaints the whole table because setCronString may have changed every row's text
                // field and dropdown.
                target.add(table);
            }
        });

        // Rows are added in the same field order that getCronString joins and setCronString
        // splits.
        RepeatingView rows = new RepeatingView(TABLE_ROWS);
        rows.add(getRow(rows.newChildId(), minutesCronList, getMinutesChoices(),
                        MINUTES_INPUT_MODEL, MINUTES_SELECTION_MODEL, MINUTES_LABEL_KEY));
        rows.add(getRow(rows.newChildId(), hoursCronList, getHoursChoices(),
                        HOURS_INPUT_MODEL, HOURS_SELECTION_MODEL, HOURS_LABEL_KEY));
        rows.add(getRow(rows.newChildId(), daysCronList, getDaysChoices(),
                        DAYS_INPUT_MODEL, DAYS_SELECTION_MODEL, DAYS_LABEL_KEY));
        rows.add(getRow(rows.newChildId(), monthsCronList, getMonthsChoices(),
                        MONTHS_INPUT_MODEL, MONTHS_SELECTION_MODEL, MONTHS_LABEL_KEY));
        rows.add(getRow(rows.newChildId(), weekdaysCronList, getWeekdaysChoices(),
                        WEEKDAYS_INPUT_MODEL, WEEKDAYS_SELECTION_MODEL, WEEKDAYS_LABEL_KEY));

        Label descriptorTitleLabel = new Label(DESCRIPTOR_TITLE_LABEL,
                                               new LenientResourceModel(DESCRIPTOR_LABEL_KEY));
        // Reads descriptorText, which updateCronDescriptor or a row's error handler fills.
        descriptorModel = new PropertyModel<String>(this, DESCRIPTOR_MODEL);
        descriptorLabel = new Label(DESCRIPTOR_LABEL, descriptorModel);
        // The markup id lets the AJAX handlers repaint just this label.
        descriptorLabel.setOutputMarkupId(true);

        table.add(commonLabel);
        table.add(commonChoice);
        table.add(rows);
        table.add(descriptorTitleLabel);
        table.add(descriptorLabel);
        form.add(table);
        add(form);

        // A non-empty model value overrides the row defaults. setCronString stores it raw, and the
        // two calls below then normalise it through getCronString, e.g. "0 12" becomes "0 12 * *
        // *".
        if (!getDefaultModelObjectAsString().isEmpty())
            setCronString(getDefaultModelObjectAsString());

        // Must run after the rows are filled so that the common dropdown reflects the loaded
        // string rather than the index-1 default set above.
        updateCommonCombobox();
        updateCronDescriptor();
    }

    /**
     * Delegates to cronparser; callers must handle the ParseException for strings it cannot
     * describe.
     */
    public static String getCronDescriptor(String cronString) throws ParseException {
        return CronExpressionDescriptor.getDescription(cronString);
    }

    /**
     * Builds one field row. cronList holds the row's preset strings, and choices holds its
     * dropdown entries laid out as "Custom", then the presets, then one entry per numeric value;
     * both handlers rely on that layout.
     */
    private WebMarkupContainer getRow(String id,
                                      final List<String> cronList,
                                      final List<String> choices,
                                      final String inputModelName,
                                      final String selectionModelName,
                                      String labelPropertyKey) {
        WebMarkupContainer row = new WebMarkupContainer(id);
        Label label = new Label(LABEL, new LenientResourceModel(labelPropertyKey));

        // Model for the input field - either a cron number or special string (see cronList)
        final PropertyModel<String> textFieldModel = new PropertyModel<String>(this, inputModelName);
        // Model for the dropdown and used for determining what value should be displayed in the input field
        final PropertyModel<String> selectionModel = new PropertyModel<String>(this, selectionModelName);
        // An empty preset list marks the minutes row, which starts at "0" so the default string is
        // "0 * * * *"; the other rows start at "*".
        textFieldModel.setObject(getTextOrDefault(cronList.isEmpty() ? "0" : null));
        // Index 1 is the first entry after "Custom": ":00 (0)" for minutes, matching "0", and the
        // "*" preset for every other row.
        selectionModel.setObject(choices.get(1));

        // The markup id is needed for target.add(dropDownChoice) in the handlers below.
        final DropDownChoice<? extends String> dropDownChoice = new DropDownChoice<String>(DROPDOWN, selectionModel, choices);
        dropDownChoice.setNullValid(false);
        dropDownChoice.setOutputMarkupId(true);

        final AjaxValidatedTextField<String> textField = new AjaxValidatedTextField<String>(TEXTFIELD, textFieldModel) {
            @Override
            protected TextField<String> newTextField(String id, IModel<String> model) {
                TextField<String> innerTextField = new TextField<String>(id, model);
                // size and maxlength go out as HTML attributes; maxlength is enforced by the
                // browser, not by validate.
                innerTextField.add(new AttributeAppender("size", String.valueOf(TEXTFIELD_SIZE)));
                innerTextField.add(new AttributeAppender("maxlength", String.valueOf(TEXTFIELD_MAXLENGTH)));
                return innerTextField;
            }

            @Override
            protected boolean isValid(String value) {
                // Yields the numeric-entry count that identifies this row for validate, e.g. days
                // 36 - 4 - 1 = 31 = DAYS.
                int cronField = choices.size() - cronList.size() - 1;
                return validate(value, cronField);
            }

            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // The flag is one for the whole panel, so whichever row was handled last decides
                // its value.
                isValid = true;
                // Selects the dropdown entry matching the typed text, then recomputes the common
                // preset and the description from all five inputs.
                handleComboBox(textFieldModel.getObject(), selectionModel, cronList, choices);
                updateCommonCombobox();

                updateCronDescriptor();
                target.add(dropDownChoice);
                target.add(commonChoice);
                target.add(descriptorLabel);
            }

            @Override
            protected void onError(AjaxRequestTarget target) {
                // Marks the input invalid so that a later dropdown change clears its row's
                // unconverted input before writing a new value.
                isValid = false;
                // If error occurs, set the dropdown of this row to show "Custom"
                selectionModel.setObject(choices.get(0));
                // Replaces the description directly; getCronString is not called here, so the
                // common dropdown and the model keep their previous values.
                descriptorModel.setObject(BundleUtil.i18n(INVALID_DESCRIPTOR_KEY));
                target.add(dropDownChoice);
                target.add(descriptorLabel);
            }
        };

        dropDownChoice.add(new AjaxFormComponentUpdatingBehavior("change") {
            protected void onUpdate(AjaxRequestTarget target) {
                // If the text field holds invalid input, clear it and refresh its validation images
                if (!isValid) {
                    // clearInput drops the raw submitted text, which the field would otherwise
                    // keep rendering instead of the model value written below.
                    textField.getField().clearInput();
                    target.add(textField.imgGood);
                    target.add(textField.imgBad);
                }

                // Writes text derived from the picked entry; picking "Custom" (index 0) leaves the
                // text unchanged.
                updateTextField(selectionModel.getObject(), textFieldModel, cronList, choices);
                updateCommonCombobox();
                updateCronDescriptor();
                target.add(textField.getField());
                target.add(commonChoice);
                target.add(descriptorLabel);
            }
        });

        row.add(label);
        row.add(textField);
        row.add(dropDownChoice);

        return row;
    }

    /**
     * Make sure a Cron field is properly formatted.
     * We can't validate each field alone without making assumptions, so prepare a blank cron string and insert the
     * value we want to validate in its correct position.
     */
    private boolean validate(String textValue, int cronField) {
        if (cronField == MINUTES) {
            StringBuilder cronStr = new StringBuilder(getTextOrDefault(textValue));
            cronStr.append(" * * * *");
            if (SchedulingPattern.validate(cronStr.toString()))
                return true;
        } else if (cronField == HOURS) {
            StringBuilder cronStr = new StringBuilder("* ");
            cronStr.append(getTextOrDefault(textValue)).append(" * * *");
            if (SchedulingPattern.validate(cronStr.toString()))
                return true;
        } else if (cronField == DAYS) {
            StringBuilder cronSB = new StringBuilder("* * ").append(getTextOrDefault(textValue));
            cronSB.append(" * *");
            if (SchedulingPattern.validate(cronSB.toString()))
                return true;
        } else if (cronField == MONTHS) {
            StringBuilder cronSB = new StringBuilder("* * * ").append(getTextOrDefault(textValue));
            cronSB.append(" *");
            if (SchedulingPattern.validate(cronSB.toString()))
                return true;
        } else {
            // Reached for WEEKDAYS and for any other count, because the weekday field is last.
            StringBuilder cronSB = new StringBuilder("* * * * ").append(getTextOrDefault(textValue));
            if (SchedulingPattern.validate(cronSB.toString()))
                return true;
        }

        return false;
    }

    /**
     * Sets the cron input field when a dropdown item is selected
     */
    private void updateTextField(String selection,
                                 PropertyModel<String> textFieldModel,
                                 List<String> cronList,
                                 List<String> choices) {
        // Inverse of handleComboBox: index 0 is "Custom", indices 1 to cronList.size() are
        // presets, and the rest are numeric values in order. A selection not found in the list
        // gives -1 and changes nothing.
        int index = choices.indexOf(selection);
        int upperBound = choices.size() - cronList.size() - 1;
        // In 0-based fields, 0 is always "Custom" and as the view starts from index 0 this is handled nicely up top.
        // Value to add to index to get cron value for textfield
        // = 1 for one-based fields
        // = 0 for zero-based fields
        int offset = ((upperBound == MONTHS || upperBound == DAYS) ? 1 : 0);

        if (index > 0) {
            // The first X items use the special string setting (e.g. every hour) itself
            if (index <= cronList.size())
                textFieldModel.setObject(String.valueOf(cronList.get(index - 1)));
            else
                textFieldModel.setObject(Integer.toString(index - cronList.size() - 1 + offset));
        }
    }

    /**
     * Updates the common dropdown component to match the cron string when some value has changed
     */
    private void updateCommonCombobox() {
        // getCronString also writes the string into the panel model, so this call keeps the model
        // current as a side effect.
        String cronString = getCronString();
        // Exact string match against the presets. No match gives -1, and -1 + 1 = 0 selects
        // "Custom"; "0 0 * * 0", for instance, does not match "0 0 * * Sun".
        int index = commonCronList.indexOf(cronString);
        commonModel.setObject(getCommonChoices().get(index + 1));
    }

    /**
     * Rebuilds the string (storing it in the model) and shows its description followed by the raw
     * string in brackets.
     */
    private void updateCronDescriptor() {
        try {
            String cronString = getCronString();
            String descriptor = getCronDescriptor(cronString);
            descriptorModel.setObject(descriptor + " (" + cronString + ")");
        } catch (ParseException e) {
            // On a parse failure the previous descriptor text stays, and the message goes to
            // Wicket's feedback messages for this panel.
            error(e.getMessage());
        }
    }

    /**
     * Sets the dropdown selection to match the text of the cron input field
     */
    private void handleComboBox(String fieldText,
                                PropertyModel<String> selectionModel,
                                List<String> cronList,
                                List<String> choices) {
        // The same numeric-entry count used elsewhere; lowerBound shifts the 1-based day and month
        // fields.
        int upperBound = choices.size() - cronList.size() - 1;
        // Smallest allowed cron value of the field
        // = 1 for one-based fields
        // = 0 for zero-based fields
        int lowerBound = ((upperBound == MONTHS || upperBound == DAYS) ? 1 : 0);
        try {
            int index = Integer.parseInt(fieldText);
            // Accepts lowerBound up to upperBound + lowerBound - 1, i.e. 0–59 minutes, 0–23 hours,
            // 1–31 days, 1–12 months and 0–6 weekdays.
            if (index >= lowerBound && index < upperBound + lowerBound) {
                // Skips "Custom" and the presets, e.g. hours "6" gives 6 + 4 + 1 - 0 = index 11,
                // the "(6)" entry, and days "15" gives 15 + 4 + 1 - 1 = 19.
                selectionModel.setObject(choices.get(index + cronList.size() + 1 - lowerBound));
            }
            // If number is out of the allowed range, set value to "Custom"
            else {
                // Covers negatives and values past the end, e.g. hours "30" or weekdays "7".
                selectionModel.setObject(choices.get(0));
            }
        } catch (NumberFormatException ex) {
            int index = cronList.indexOf(fieldText);
            selectionModel.setObject(choices.get(index + 1));
        }
    }

    /**
     * Null and empty both mean "*", the match-all value, both when building the string and when
     * validating.
     */
    private String getTextOrDefault(String textValue) {
        if (textValue != null && !textValue.isEmpty())
            return textValue;
        else
            return "*";
    }

    /**
     * Joins the five inputs in cron order and, as a side effect, stores the result as the panel's
     * model object, which is how the edited schedule reaches the bound model.
     */
    private String getCronString() {
        String cronString = getTextOrDefault(minutesInput) + " "
                + getTextOrDefault(hoursInput) + " "
                + getTextOrDefault(daysInput) + " "
                + getTextOrDefault(monthsInput) + " "
                + getTextOrDefault(weekdaysInput);
        setDefaultModelObject(cronString);
        return cronString;
    }

    private void setCronString(String cronString) {
        // Splits on runs of whitespace and pads to exactly five fields, dropping any past the
        // fifth, e.g. "0 12" becomes "0", "12", "*", "*", "*".
        String[] fields = padFields(cronString.split("\\s+"));

        minutesInput = fields[0];
        // Each call uses a fresh PropertyModel on the matching selection field, because the row's
        // own models are local to getRow; it must come after the input assignment it reads.
        handleComboBox(minutesInput, new org.apache.wicket.model.PropertyModel<String>(this, MINUTES_SELECTION_MODEL), minutesCronList, getMinutesChoices());

        hoursInput = fields[1];
        handleComboBox(hoursInput, new org.apache.wicket.model.PropertyModel<String>(this, HOURS_SELECTION_MODEL), hoursCronList, getHoursChoices());

        daysInput = fields[2];
        handleComboBox(daysInput, new org.apache.wicket.model.PropertyModel<String>(this, DAYS_SELECTION_MODEL), daysCronList, getDaysChoices());

        monthsInput = fields[3];
        handleComboBox(monthsInput, new org.apache.wicket.model.PropertyModel<String>(this, MONTHS_SELECTION_MODEL), monthsCronList, getMonthsChoices());

        weekdaysInput = fields[4];
        handleComboBox(weekdaysInput, new org.apache.wicket.model.PropertyModel<String>(this, WEEKDAYS_SELECTION_MODEL), weekdaysCronList, getWeekdaysChoices());

        // Stores the string as given, not normalised; the next getCronString call replaces it with
        // the joined five-field form.
        setDefaultModelObject(cronString);
    }

    private String[] padFields(String[] fields) {
        // Missing trailing fields default to "*", meaning every value of that field.
        String[] temp = new String[]{"*", "*", "*", "*", "*"};

        for (int i = 0; i < 5; i++) {
            if (i < fields.length) temp[i] = fields[i];
        }

        return temp;
    }

    /**
     * Rebuilt with fresh translations on each call and matched with indexOf, so every call must
     * produce the same text for the same entry. Entry i + 1 shows commonCronList entry i with the
     * raw string in brackets.
     */
    private List<String> getCommonChoices() {
        List<String> commonChoices = new ArrayList<String>(commonCronList.size() + 1);
        // "Custom" at index 0 is the fallback for any string matching no preset.
        commonChoices.add("" + BundleUtil.i18n("CronSchedule.Panel.Custom"));
        commonChoices.add(BundleUtil.i18n("CronSchedule.Panel.Common.OncePerHour") + " (" + commonCronList.get(0) + ")");
        commonChoices.add(BundleUtil.i18n("CronSchedule.Panel.Common.TwicePerDay") + " (" + commonCronList.get(1) + ")");
        commonChoices.add(BundleUtil.i18n("CronSchedule.Panel.Common.OncePerDay") + " (" + commonCronList.get(2) + ")");
        commonChoices.add(BundleUtil.i18n("CronSchedule.Panel.Common.OncePerWeek") + " (" + commonCronList.get(3) + ")");
        commonChoices.add(BundleUtil.i18n("CronSchedule.Panel.Common.TwicePerMonth") + " (" + commonCronList.get(4) + ")");
        commonChoices.add(BundleUtil.i18n("CronSchedule.Panel.Common.FirstOfMonth") + " (" + commonCronList.get(5) + ")");
        commonChoices.add(BundleUtil.i18n("CronSchedule.Panel.Common.FirstMondayOfMonth") + " (" + commonCronList.get(6) + ")");
        commonChoices.add(BundleUtil.i18n("CronSchedule.Panel.Common.LastOfMonth") + " (" + commonCronList.get(7) + ")");
        commonChoices.add(BundleUtil.i18n("CronSchedule.Panel.Common.OncePerYear") + " (" + commonCronList.get(8) + ")");
        return commonChoices;
    }

    private List<String> getMinutesChoices() {
        // Holds 61 entries: "Custom", then minutes 0 to 59, so minute m sits at index m + 1, e.g.
        // ":05 (5)" at index 6.
        List<String> minutesChoices = new ArrayList<String>(MINUTES);
        minutesChoices.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        for(int i = 0; i < MINUTES; i++)
            minutesChoices.add(String.format(":%02d (%d)", i, i));
        return minutesChoices;
    }

    private List<String> getHoursChoices() {
        List<String> hoursChoices = new ArrayList<String>(hoursCronList.size() + HOURS + 1);
        hoursChoices.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        hoursChoices.add(BundleUtil.i18n("CronSchedule.Panel.Hour.EveryHour") + " (" + hoursCronList.get(0) + ")");
        hoursChoices.add(BundleUtil.i18n("CronSchedule.Panel.Hour.EveryOtherHour") + " (" + hoursCronList.get(1) + ")");
        hoursChoices.add(BundleUtil.i18n("CronSchedule.Panel.Hour.EverySixHours") + " (" + hoursCronList.get(2) + ")");
        hoursChoices.add(BundleUtil.i18n("CronSchedule.Panel.Hour.EveryTwelveHours") + " (" + hoursCronList.get(3) + ")");
        // Midnight at index 5 is hour 0, so hour h sits at index h + 5, which is h + 4 presets + 1
        // as handleComboBox computes it.
        hoursChoices.add(BundleUtil.i18n("CronSchedule.Panel.Hour.Midnight") + " (0)");
        // Hours 1–11, noon, then 13–23 give 24 numeric entries and 29 entries in the list.
        for(int i = 1; i < HOURS / 2; i++)
            hoursChoices.add(
                    String.format(BundleUtil.i18n("CronSchedule.Panel.Hour.AM", i) + " (%d)", i)
            );
        hoursChoices.add(BundleUtil.i18n("CronSchedule.Panel.Hour.Noon") + " (12)");
        // The PM text gets the 12-hour number i - 12, while the bracket keeps the 24-hour cron
        // value, e.g. i = 15 gives 3 with "(15)".
        for(int i = HOURS / 2 + 1; i < HOURS; i++)
            hoursChoices.add(
                    String.format(BundleUtil.i18n("CronSchedule.Panel.Hour.PM", i - HOURS / 2) + " (%d)", i)
            );
        return hoursChoices;
    }

    private List<String> getDaysChoices() {
        List<String> daysChoices = new ArrayList<String>(daysCronList.size() + DAYS + 1);
        daysChoices.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        daysChoices.add(BundleUtil.i18n("CronSchedule.Panel.Day.EveryDay") + " (" + daysCronList.get(0) + ")");
        daysChoices.add(BundleUtil.i18n("CronSchedule.Panel.Day.EveryOtherDay") + " (" + daysCronList.get(1) + ")");
        daysChoices.add(BundleUtil.i18n("CronSchedule.Panel.Day.TwicePerMonth") + " (" + daysCronList.get(2) + ")");
        daysChoices.add(BundleUtil.i18n("CronSchedule.Panel.Day.LastOfMonth") + " (" + daysCronList.get(3) + ")");
        // Day d sits at index d + 4, which is why days use a lower bound and offset of 1.
        for(int i = 1; i <= DAYS; i++)
            daysChoices.add(
                    BundleUtil.i18n(String.format("CronSchedule.Panel.Day.%d", i)) + " (" + i + ")"
            );
        return daysChoices;
    }

    private List<String> getMonthsChoices() {
        List<String> monthsChoices = new ArrayList<String>(monthsCronList.size() + MONTHS + 1);
        // Uses the JVM default locale; getMonths puts January at index 0 and has a 13th entry that
        // this method does not use.
        String[] months = new DateFormatSymbols().getMonths();
        monthsChoices.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        monthsChoices.add(BundleUtil.i18n("CronSchedule.Panel.Month.EveryMonth") + " (" + monthsCronList.get(0) + ")");
        monthsChoices.add(BundleUtil.i18n("CronSchedule.Panel.Month.EveryOtherMonth") + " (" + monthsCronList.get(1) + ")");
        monthsChoices.add(BundleUtil.i18n("CronSchedule.Panel.Month.EveryThirdMonth") + " (" + monthsCronList.get(2) + ")");
        monthsChoices.add(BundleUtil.i18n("CronSchedule.Panel.Month.EverySixthMonth") + " (" + monthsCronList.get(3) + ")");
        // Month m is shown as months[m - 1] at index m + 4.
        for(int i = 1; i <= MONTHS; i++)
            monthsChoices.add(
                    months[i - 1] + " (" + i + ")"
            );
        return monthsChoices;
    }

    private List<String> getWeekdaysChoices() {
        List<String> weekdaysChoices = new ArrayList<String>(weekdaysCronList.size() + WEEKDAYS + 1);
        // getWeekdays is indexed by the Calendar day constants, with index 0 empty and Sunday at
        // 1, so weekdays[1] pairs with cron value 0.
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        weekdaysChoices.add(BundleUtil.i18n("CronSchedule.Panel.Custom"));
        weekdaysChoices.add(BundleUtil.i18n("CronSchedule.Panel.Weekday.EveryDay") + " (" + weekdaysCronList.get(0) + ")");
        weekdaysChoices.add(BundleUtil.i18n("CronSchedule.Panel.Weekday.EveryWeekday") + " (" + weekdaysCronList.get(1) + ")");
        weekdaysChoices.add(BundleUtil.i18n("CronSchedule.Panel.Weekday.EveryWeekendDay") + " (" + weekdaysCronList.get(2) + ")");
        // Again, take advantage of the fact that in 0-based fields, 0 is always "Custom" so we don't have to do anything to starting at index 0
        weekdaysChoices.add(weekdays[1] + " (0)");
        weekdaysChoices.add(weekdays[2] + " (1)");
        weekdaysChoices.add(weekdays[3] + " (2)");
        weekdaysChoices.add(weekdays[4] + " (3)");
        weekdaysChoices.add(weekdays[5] + " (4)");
        weekdaysChoices.add(weekdays[6] + " (5)");
        weekdaysChoices.add(weekdays[7] + " (6)");
        return weekdaysChoices;
    }
}
