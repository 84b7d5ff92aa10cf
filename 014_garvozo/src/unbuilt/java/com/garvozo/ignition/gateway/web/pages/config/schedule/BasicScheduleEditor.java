/*
 * Wicket panel that edits a schedule profile and its basic schedule together, held as a two-record
 * CompoundRecordModel with the profile at index 0 and the schedule at index 1. The constructor
 * builds one CSRF-guarded form with name, description and holiday fields, one DayEditor per day
 * group, and a repeat section whose fields are enabled only while the repeat style is not Off. Two
 * Ajax behaviours re-render either the day editors or the repeat fields, so enabled states
 * recomputed from the current record appear without a full page reload. Submitting saves both
 * records and announces them, then hands the page back to the destination panel.
 */
package com.garvozo.ignition.gateway.web.pages.config.schedule;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.schedule.ScheduleRepeatStyle;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.alarming.schedule.BasicScheduleRecord;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.AjaxValidatedTextField;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.CompoundRecordModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.datetime.PatternDateConverter;
import org.apache.wicket.datetime.markup.html.form.DateTextField;
import org.apache.wicket.extensions.yui.calendar.DatePicker;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.validation.validator.RangeValidator;

/**
 * Basic schedule editor panel.
 * The caller is responsible for ensuring correct record editing mode via {@code mode} argument.
 */
public class BasicScheduleEditor extends ConfigPanel {
    /**
     * This page's config panel is swapped back to destinationPanel after a successful submit or
     * when the back link is clicked.
     */
    protected IConfigPage configPage;

    protected ConfigPanel destinationPanel;
    /**
     * Holds the profile and schedule records; form fields bind through it, and the isEnabled
     * checks read the schedule from index 1 on every render.
     */
    private CompoundRecordModel<PersistentRecord> model;
    /**
     * Every DayEditor appends itself here, so a change in any day checkbox can re-render all day
     * editors at once.
     */
    private List<Component> dayFields = new ArrayList<>();
    /**
     * These components are re-rendered when the repeat drop-down changes, so each one needs an
     * output markup id for Ajax replacement.
     */
    private List<Component> repeatFields = new ArrayList<>();
    /**
     * Decides whether onSubmit sends updated or added notifications.
     */
    private RecordEditMode mode;


    /**
     * Constructor. Expects a ScheduleProfileRecord followed by a BasicScheduleRecord.
     */
    public BasicScheduleEditor(IConfigPage configPage, ConfigPanel destinationPanel, PersistentRecord[] records, RecordEditMode mode) {
        // The title key depends on the mode: EDIT gets the plain title key, and any other mode
        // gets the .New variant.
        super(mode == RecordEditMode.EDIT ?
            "Config.Alarming.Schedule.Editor.Title" : "Config.Alarming.Schedule.Editor.Title.New");

        // Checked before any field is set, so a bad array fails construction. Elements after the
        // second are ignored.
        if (records.length < 2 || !(records[0] instanceof ScheduleProfileRecord) || !(records[1] instanceof BasicScheduleRecord)) {
            throw new IllegalArgumentException("The records argument must consist of a ScheduleProfileRecord and a BasicScheduleRecord");
        }

        this.configPage = configPage;
        this.destinationPanel = destinationPanel;
        this.mode = mode;
        // The form's submit hook delegates to the panel's protected onSubmit, which subclasses can
        // override.
        Form form = new CsrfPreventingForm("form") {
            protected void onSubmitInternal() {
                BasicScheduleEditor.this.onSubmit();
            }
        };

        model = new CompoundRecordModel<>(records[0], records[1]);
        setDefaultModel(model);

        TextField nameField = new TextField("Name");
        // Required, so the form rejects an empty name.
        nameField.setRequired(true);

        TextArea descField = new TextArea("Description");


        form.add(nameField);
        form.add(descField);

        form.add(new CheckBox("ObserveHolidays"));

        // each day editor is disabled while any of the broader day fields after its hours field is set
        form.add(new DayEditor("all-days", this, BasicScheduleRecord.AllDays, BasicScheduleRecord.AllDayTime));
        form.add(new DayEditor("week-days", this, BasicScheduleRecord.WeekDays, BasicScheduleRecord.WeekDayTime,
            BasicScheduleRecord.AllDays));
        form.add(new DayEditor("Monday", this, BasicScheduleRecord.Monday, BasicScheduleRecord.MondayTime,
            BasicScheduleRecord.AllDays, BasicScheduleRecord.WeekDays));
        form.add(new DayEditor("Tuesday", this, BasicScheduleRecord.Tuesday, BasicScheduleRecord.TuesdayTime,
            BasicScheduleRecord.AllDays, BasicScheduleRecord.WeekDays));
        form.add(new DayEditor("Wednesday", this, BasicScheduleRecord.Wednesday, BasicScheduleRecord.WednesdayTime,
            BasicScheduleRecord.AllDays, BasicScheduleRecord.WeekDays));
        form.add(new DayEditor("Thursday", this, BasicScheduleRecord.Thursday, BasicScheduleRecord.ThursdayTime,
            BasicScheduleRecord.AllDays, BasicScheduleRecord.WeekDays));
        form.add(new DayEditor("Friday", this, BasicScheduleRecord.Friday, BasicScheduleRecord.FridayTime,
            BasicScheduleRecord.AllDays, BasicScheduleRecord.WeekDays));
        form.add( new DayEditor("Saturday", this, BasicScheduleRecord.Saturday, BasicScheduleRecord.SaturdayTime,
            BasicScheduleRecord.AllDays, BasicScheduleRecord.WeekDays));
        form.add(new DayEditor("Sunday", this, BasicScheduleRecord.Sunday, BasicScheduleRecord.SundayTime,
            BasicScheduleRecord.AllDays, BasicScheduleRecord.WeekDays));

        //add repeat section
        DropDownChoice<ScheduleRepeatStyle> repeat = new DropDownChoice<>("repeat", model.bind(BasicScheduleRecord
            .Repeat), Model.ofList(Arrays.asList(ScheduleRepeatStyle.values())));

        // On each change, adds the repeat fields to the Ajax target so that their isEnabled is
        // re-evaluated against the Repeat value the behaviour has just written to the model.
        repeat.add(new AjaxFormComponentUpdatingBehavior("change") {
            protected void onUpdate(AjaxRequestTarget target) {
                for (Component c : repeatFields) {
                    target.add(c);
                }
            }
        });

        form.add(repeat);

        TextField<Integer> onFor = new TextField<Integer>("on-for", model.bind(BasicScheduleRecord.RepeatOn)) {
            // Enabled only while repeating is not Off. The off-for and starting-at fields use the
            // same test, so all three toggle together.
            public boolean isEnabled() {
                return getRecord().getEnum(BasicScheduleRecord.Repeat) != ScheduleRepeatStyle.Off;
            }
        };
        TextField<Integer> offFor = new TextField<Integer>("off-for", model.bind(BasicScheduleRecord.RepeatOff)) {
            public boolean isEnabled() {
                return getRecord().getEnum(BasicScheduleRecord.Repeat) != ScheduleRepeatStyle.Off;
            }
        };

        // The on and off counts must be at least 1; zero or negative values fail validation and
        // block the submit.
        onFor.add(new RangeValidator<Integer>(1, Integer.MAX_VALUE));
        offFor.add(new RangeValidator<Integer>(1, Integer.MAX_VALUE));

        IModel<Date> dateModel = model.bind(BasicScheduleRecord.StartingAt);
        // Dates are read and written as month/day/four-digit year. The true flag makes Wicket
        // apply the client's time-zone difference when converting.
        DateTextField dateField = new DateTextField("starting-at", dateModel, new PatternDateConverter("MM/dd/yyyy", true)) {
            public boolean isEnabled() {
                return getRecord().getEnum(BasicScheduleRecord.Repeat) != ScheduleRepeatStyle.Off;
            }
        };
        dateField.add(new DatePicker());

        repeatFields.add(onFor);
        repeatFields.add(offFor);
        repeatFields.add(dateField);

        // Markup ids are set so that the drop-down's Ajax behaviour can replace these components.
        for (Component c : repeatFields) {
            c.setOutputMarkupId(true);
            form.add(c);
        }

        // Returns to the destination panel without saving; this link persists nothing.
        form.add(new Link("back-button") {
            public void onClick() {
                BasicScheduleEditor.this.configPage.setConfigPanel(BasicScheduleEditor.this.destinationPanel);
            }
        });

        // The submit label follows the same mode rule as the title: EDIT reads EditSubmit, and
        // anything else reads AddSubmit.
        IModel<String> submitText;
        if (mode == RecordEditMode.EDIT) {
            submitText = new LenientResourceModel("Config.Alarming.Schedule.Editor.EditSubmit");
        } else {
            submitText = new LenientResourceModel("Config.Alarming.Schedule.Editor.AddSubmit");
        }
        Button submit = new Button("submit-button", submitText);
        form.add(submit);

        add(form);
    }


    /**
     * On a non-master gateway, the edit is refused with an error and the panel stays. Otherwise
     * the profile is saved, then the schedule, and then the matching notifications are sent. If a
     * notification throws, the error is shown and the panel stays, although both saves have
     * already happened.
     */
    protected void onSubmit() {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

        if (!context.getRedundancyManager().isMaster()) {
            IgnitionSession.get().error(BundleUtil.i18n(getLocale(), "NonMasterEdit"));
            return;
        }

        List<PersistentRecord> records = model.getObject();
        ScheduleProfileRecord profile = (ScheduleProfileRecord) records.get(0);
        BasicScheduleRecord schedule = (BasicScheduleRecord) records.get(1);

        // If a repeating schedule lacks a starting date, an on count or an off count, the message
        // is reported, but the method carries on and saves the records.
        if ((ScheduleRepeatStyle.Off != schedule.getEnum(BasicScheduleRecord.Repeat)) && (schedule.isNull(BasicScheduleRecord.StartingAt) ||
            schedule.isNull(BasicScheduleRecord.RepeatOn) || schedule.isNull(BasicScheduleRecord.RepeatOff))) {
            IgnitionSession.get().error("Repeating schedules must have a starting date, weeks on, and weeks off to be active.");
        }


        context.getPersistenceInterface().save(profile);
        context.getPersistenceInterface().save(schedule);
        try {
            // EDIT sends updated notifications; any other mode is treated as new and sends added
            // notifications.
            if (mode == RecordEditMode.EDIT) {
                context.getPersistenceInterface().notifyRecordUpdated(profile);
                context.getPersistenceInterface().notifyRecordUpdated(schedule);
            } else {
                context.getPersistenceInterface().notifyRecordAdded(profile);
                context.getPersistenceInterface().notifyRecordAdded(schedule);
            }
        } catch (Exception ex) {
            IgnitionSession.get().error(ex);
            return;
        }

        configPage.setConfigPanel(destinationPanel);
    }


    @Override
    public Pair<String, String> getMenuLocation() {
        // Reuses the ScheduleTabs menu location, so this editor appears under the same menu entry.
        return ScheduleTabs.MENU_ENTRY.getMenuLocation();
    }


    /**
     * Returns the schedule record at index 1 of the compound model; the repeat fields' isEnabled
     * checks call this on each render.
     */
    public BasicScheduleRecord getRecord() {
        return (BasicScheduleRecord) model.getObject().get(1);
    }


    /**
     * One checkbox plus hours field for a single day or day group, built from the outer panel's
     * shared day-editor markup fragment.
     */
    private class DayEditor extends Fragment {
        /**
         * Holds field names, not field objects, of the broader day flags; isEnabled resolves them
         * back through the record's metadata.
         */
        String[] needClear;


        public DayEditor(String id, MarkupContainer markupProvider, BooleanField field, StringField hoursField,
                         BooleanField ... needClear) {
            super(id, "day-editor", markupProvider);

            // Converts each BooleanField to its name. With no extra arguments the array is empty,
            // as for all-days, so that editor is always enabled.
            this.needClear = new String[needClear.length];
            for (int i = 0; i < needClear.length; i++) {
                this.needClear[i] = needClear[i].getFieldName();
            }

            // A field name ending in "day", such as Monday, gives the title key words.monday; any
            // other name gives Config.Alarming.Schedule.Editor.<name>.Name.
            if (field.getFieldName().endsWith("day")) {
                add(new Label("title", new LenientResourceModel("words." + field.getFieldName().toLowerCase())));
            } else {
                add(new Label("title", new LenientResourceModel("Config.Alarming.Schedule.Editor." +
                    field.getFieldName() + ".Name")));
            }
            // Toggling any day re-renders every DayEditor in dayFields, because a flag such as
            // AllDays changes whether the others are enabled.
            AjaxCheckBox checkBox = new AjaxCheckBox("enabled", model.bind(field)) {
                protected void onUpdate(AjaxRequestTarget target) {
                    for (Component c : dayFields) {
                        target.add(c);
                    }
                }
            };

            IModel<String> hourModel = model.bind(hoursField);
            AjaxValidatedTextField hourTextField = new AjaxValidatedTextField<String>("hours", hourModel) {
                @Override
                protected boolean isValid(String value) {
                    // The hours text is valid exactly when the TimeOfDay timeline parser accepts
                    // it. Any exception from parsing counts as invalid and shows the
                    // InvalidHoursHint message.
                    try {
                        Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(value);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }


                @Override
                protected String getErrorResourceKey() {
                    return "Config.Alarming.Schedule.Editor.InvalidHoursHint";
                }
            };

            // The description key falls back to an empty string when missing, and the label is
            // hidden whenever its text is blank, so day groups without a description show nothing.
            add(new Label("desc", new ResourceModel("Config.Alarming.Schedule.Editor." + field.getFieldName() +
                ".Desc", "")) {
                @Override
                public boolean isVisible() {
                    return !StringUtils.isBlank(getDefaultModelObjectAsString());
                }
            });

            add(checkBox);
            add(hourTextField);

            // The output markup id and registration in dayFields let the checkbox behaviour
            // replace this fragment over Ajax.
            setOutputMarkupId(true);
            dayFields.add(this);
        }


        /**
         * Worked case: Monday's needClear holds AllDays and WeekDays. If WeekDays is true in the
         * record, the loop returns false and Monday's checkbox and hours field are disabled; with
         * both false, Monday stays enabled.
         */
        public boolean isEnabled() {

            // a day is disabled while any of the fields it depends on being cleared is set
            if (needClear != null) {
                PersistentRecord record = BasicScheduleEditor.this.model.getObject().get(1);
                for (String f : needClear) {
                    // Looks the flag up by name in the record's metadata and reads its current
                    // value, so the result reflects what the last Ajax update stored.
                    BooleanField e = (BooleanField) record.getMeta().getField(f);
                    if (record.getBoolean(e)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
