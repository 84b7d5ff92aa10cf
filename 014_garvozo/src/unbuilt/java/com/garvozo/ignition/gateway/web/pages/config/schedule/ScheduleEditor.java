/*
 * Builds the form that adds or edits one ScheduleRecord, binding every input to that record
 * through a CompoundRecordModel. Nine DayEditor fragments cover all days, week days and each
 * single day, and each one is disabled while a broader group that covers it is checked. Toggling
 * any day checkbox re-renders all day editors over Ajax. Changing the repeat style re-renders the
 * on-for, off-for and starting-at fields, which stay enabled only while repeat is not Off.
 * Submitting saves only on the redundancy master, notifies the persistence layer of an add or an
 * update, and then switches the page back to the destination panel.
 */
package com.garvozo.ignition.gateway.web.pages.config.schedule;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.schedule.ScheduleRepeatStyle;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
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
import com.garvozo.ignition.gateway.web.util.UniqueStringValidator;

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
import org.apache.wicket.behavior.Behavior;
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
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.validator.RangeValidator;

public class ScheduleEditor extends ConfigPanel {

    protected IConfigPage configPage;
    /**
     * Panel shown again after a successful submit or after the back link is clicked.
     */
    protected ConfigPanel destinationPanel;
    private CompoundRecordModel<ScheduleRecord> model;
    /**
     * Every DayEditor adds itself here in its constructor, so any day checkbox can re-render all
     * nine editors at once.
     */
    private List<org.apache.wicket.Component> dayFields = new ArrayList<>();
    /**
     * The repeat dropdown's change handler re-renders exactly these components: on-for, off-for
     * and starting-at.
     */
    private List<Component> repeatFields = new ArrayList<>();
    /**
     * Chooses between the update and add notifications in onSubmit, and between the two
     * submit-button labels.
     */
    private RecordEditMode mode;
    
    
    public ScheduleEditor(IConfigPage configPage,
                          ConfigPanel parentDestination,
                          ScheduleRecord schedule,
                          RecordEditMode mode) {
        super("Config.Alarming.Schedule.Editor.Title");
        this.configPage = configPage;
        this.destinationPanel = parentDestination;
        this.mode = mode;
       
        Form form = new CsrfPreventingForm("form") {
            @Override
            protected void onSubmitInternal() {
                ScheduleEditor.this.onSubmit();
            }
        };
      
        model = new CompoundRecordModel<ScheduleRecord>(schedule);
        // Name, Description and ObserveHolidays are created without a model of their own, so they
        // rely on this panel default model to reach the record.
        setDefaultModel(model);
        
        TextField<String> nameField = new TextField<String>("Name");
        nameField.setRequired(true);
        // isUnique rejects a typed name that is already in the schedule manager's schedule list.
        nameField.add(new UniqueStringValidator(mode, schedule.getString(ScheduleRecord.Name)) {
            
            @Override
            protected boolean isUnique(GatewayContext context, String value) {
                return !context.getScheduleManager().getSchedules().contains(value);
            }
        });
        TextArea<String> descField = new TextArea<String>("Description");
        
        form.add(nameField);
        form.add(descField);
        
        form.add(new CheckBox("ObserveHolidays"));
        
        // All-days lists no broader fields to check, so it is never disabled by another group.
        form.add(new DayEditor("all-days", 
                               form, 
                               ScheduleRecord.AllDays, 
                               ScheduleRecord.AllDayTime));

        // Week-days is disabled while AllDays is checked.
        form.add(new DayEditor("week-days", 
                               form, 
                               ScheduleRecord.WeekDays, 
                               ScheduleRecord.WeekDayTime, 
                               ScheduleRecord.AllDays));

        // Every single-day editor, Saturday and Sunday included, lists both AllDays and WeekDays.
        // For example, checking WeekDays greys out all seven day editors until it is cleared.
        form.add(new DayEditor("Monday", 
                               form, 
                               ScheduleRecord.Monday, 
                               ScheduleRecord.MondayTime, 
                               ScheduleRecord.AllDays, 
                               ScheduleRecord.WeekDays));

        form.add(new DayEditor("Tuesday", 
                               form, 
                               ScheduleRecord.Tuesday, 
                               ScheduleRecord.TuesdayTime, 
                               ScheduleRecord.AllDays, 
                               ScheduleRecord.WeekDays));

        form.add(new DayEditor("Wednesday", 
                               form, 
                               ScheduleRecord.Wednesday, 
                               ScheduleRecord.WednesdayTime, 
                               ScheduleRecord.AllDays, 
                               ScheduleRecord.WeekDays));

        form.add(new DayEditor("Thursday", 
                               form, 
                               ScheduleRecord.Thursday, 
                               ScheduleRecord.ThursdayTime, 
                               ScheduleRecord.AllDays, 
                               ScheduleRecord.WeekDays));

        form.add(new DayEditor("Friday", 
                               form, 
                               ScheduleRecord.Friday, 
                               ScheduleRecord.FridayTime, 
                               ScheduleRecord.AllDays, 
                               ScheduleRecord.WeekDays));

        form.add(new DayEditor("Saturday", 
                               form, 
                               ScheduleRecord.Saturday, 
                               ScheduleRecord.SaturdayTime, 
                               ScheduleRecord.AllDays, 
                               ScheduleRecord.WeekDays));

        form.add(new DayEditor("Sunday", 
                               form, 
                               ScheduleRecord.Sunday, 
                               ScheduleRecord.SundayTime, 
                               ScheduleRecord.AllDays, 
                               ScheduleRecord.WeekDays));

        DropDownChoice<ScheduleRepeatStyle> repeat = new DropDownChoice<ScheduleRepeatStyle>(
                "repeat", 
                model.bind(ScheduleRecord.Repeat), 
                Model.ofList(Arrays.asList(ScheduleRepeatStyle.values())));
        // Wicket writes the chosen value into the record before onUpdate runs, so the isEnabled
        // checks below already see the new style when the fields re-render.
        repeat.add(new AjaxFormComponentUpdatingBehavior("change") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                for (org.apache.wicket.Component c : repeatFields) {
                    target.add(c);
                }
            }
        });
        form.add(repeat);
        
        TextField<Integer> onFor = new TextField<Integer>("on-for", model.bind(ScheduleRecord.RepeatOn)) {
            @Override
            public boolean isEnabled() {
                // This is evaluated at each render against the live record, so a Repeat of Off
                // disables the field without clearing its stored value.
                return getRecord().getEnum(ScheduleRecord.Repeat) != ScheduleRepeatStyle.Off; 
            }
        };
        
        TextField<Integer> offFor = new TextField<Integer>("off-for", model.bind(ScheduleRecord.RepeatOff)) {
            @Override
            public boolean isEnabled() {
                return getRecord().getEnum(ScheduleRecord.Repeat) != ScheduleRepeatStyle.Off; 
            }
        };
        // The cast selects the validator overload of add. A range of 1 to Integer.MAX_VALUE
        // rejects zero and negative on and off counts.
        onFor.add((IValidator<Integer>) new RangeValidator<Integer>(1,Integer.MAX_VALUE));
        offFor.add((IValidator<Integer>) new RangeValidator<Integer>(1,Integer.MAX_VALUE));
        
        IModel<Date> dateModel = model.bind(ScheduleRecord.StartingAt);
        
        // The pattern uses a two-digit month, a two-digit day and a four-digit year, separated by
        // slashes. The true flag asks the converter to apply the client's time-zone difference.
        DateTextField dateField = new DateTextField("starting-at", dateModel, new PatternDateConverter("MM/dd/yyyy",true)) {
            @Override
            public boolean isEnabled() {
                return getRecord().getEnum(ScheduleRecord.Repeat) != ScheduleRepeatStyle.Off; 
            }
        };    
    
        dateField.add(new DatePicker());
        
        repeatFields.add(onFor);
        repeatFields.add(offFor);
        repeatFields.add(dateField);
        
        for (Component c : repeatFields) {
            // Ajax can only re-render a component that has a markup id, so target.add in the
            // repeat handler depends on this call.
            c.setOutputMarkupId(true);
            form.add(c);
        }
      
        form.add(new Link("back-button") {

            @Override
            public void onClick() {
                // Leaves without submitting the form, so unsaved edits in the fields are not
                // written to the record.
                configPage.setConfigPanel(destinationPanel);
            }
        });
        
        IModel<String> submitText;
        if (mode == RecordEditMode.EDIT) {
            submitText = new LenientResourceModel("Config.Alarming.Schedule.Editor.EditSubmit"); 
        } 
        else {
            submitText = new LenientResourceModel("Config.Alarming.Schedule.Editor.AddSubmit"); 
        }
        
        Button submit = new Button("submit-button", submitText);
        form.add(submit);
        
        this.add(form);
    }

    /**
     * Runs from the form's submit hook. A non-master gateway only gets a session error and the
     * editor stays open, with nothing saved.
     */
    protected void onSubmit() {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
         
        if (!context.getRedundancyManager().isMaster()) {
            IgnitionSession.get().error(BundleUtil.i18n(getLocale(), "NonMasterEdit"));
            return;
        }
        
        ScheduleRecord record = getRecord();
    
        // The record is saved before the notification. If the notification then throws, the error
        // goes to the session, the editor stays open, and the save is not undone.
        context.getPersistenceInterface().save(record);
        
        try {
            if (mode == RecordEditMode.EDIT) {
                context.getPersistenceInterface().notifyRecordUpdated(record);
            } else {
                context.getPersistenceInterface().notifyRecordAdded(record);
            }
        } catch (Exception ex) {
            IgnitionSession.get().error(ex);
            return;
        }
        configPage.setConfigPanel(destinationPanel);

    }
    
    private CompoundRecordModel<ScheduleRecord> getRecordModel() {
        return model;
    }
        
    private ScheduleRecord getRecord(){
        // Takes the first record in the compound model's list, which every isEnabled check and
        // onSubmit read.
        return model.getObject().get(0);
    }
    
    @Override
    public Pair<String, String> getMenuLocation() {
        return ScheduleTabs.MENU_ENTRY.getMenuLocation();
    }
    
    
    /**
     * Builds one row from the form's "day-editor" fragment markup: a title, an enable checkbox
     * bound to a boolean field, an hours text field bound to a string field, and an optional
     * description.
     */
    private class DayEditor extends Fragment {
        
        /**
         * Holds the field names of broader day groups. While any of them is true, this row is
         * disabled.
         */
        String[] needClear;
        
        public DayEditor(String id, 
                         MarkupContainer markupProvider, 
                         BooleanField field,
                         StringField hoursField, 
                         BooleanField... needClear) {
            
            super(id, "day-editor", markupProvider);
            this.needClear = new String[needClear.length];
            
            for (int i = 0; i < needClear.length; i++) {
                this.needClear[i] = needClear[i].getFieldName();
            }
            
            // A field name ending in lowercase "day" uses the shared key "words." plus the
            // lowercased name, so "Monday" gives "words.monday". Any other name uses the editor's
            // own "Name" key.
            if (field.getFieldName().endsWith("day")) {
                add(new Label("title", new LenientResourceModel("words." + field.getFieldName().toLowerCase())));
            } else {
                add(new Label("title", new LenientResourceModel("Config.Alarming.Schedule.Editor." + field.getFieldName() + ".Name")));
            }
            
            AjaxCheckBox checkBox = new AjaxCheckBox("enabled", ScheduleEditor.this.getRecordModel().bind(field)) {
                @Override
                protected void onUpdate(AjaxRequestTarget target) {
                    // Re-renders every registered day editor, not just this one, because checking
                    // a group changes whether other rows are enabled.
                    for (Component c : dayFields) {
                        target.add(c);
                    }
                }
            };

            IModel<String> hourModel = ScheduleEditor.this.getRecordModel().bind(hoursField);
            
            AjaxValidatedTextField<String> hourTextField = new AjaxValidatedTextField<String>("hours", hourModel) {

                @Override
                protected boolean isValid(String value) {
                    // The hours text counts as valid only when the TimeOfDay timeline parser
                    // accepts it. Any exception from the parser, including one for a null or empty
                    // value, marks it invalid.
                    try {
                        Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(value);
                        return true;
                    } 
                    catch (Exception e) {
                        return false;      
                    }
                }

                protected String getErrorResourceKey() {
                    return "Config.Alarming.Schedule.Editor.InvalidHoursHint";
                }  
            };

            // The resource default of "" keeps a missing description key from failing, and
            // isVisible then hides the blank label.
            add(new Label("desc", new ResourceModel("Config.Alarming.Schedule.Editor." + field.getFieldName() + ".Desc", "")) {
                @Override
                public boolean isVisible() {
                    return !StringUtils.isBlank(getDefaultModelObjectAsString());
                }
            });
            
            add(checkBox);
            add(hourTextField);
          
            // This markup id lets the Ajax handlers in every row add this fragment to their
            // targets.
            setOutputMarkupId(true);
            dayFields.add(this);
        }
        
        /**
         * Each call resolves the stored names through the record's meta and reads their current
         * values. For example, Monday with AllDays false and WeekDays true returns false.
         */
        @Override
        public boolean isEnabled() {
            if (needClear != null) {
                ScheduleRecord record = getRecord(); 
                
                for (String f : needClear) {
                    if (record.getBoolean(record.getMeta().getField(f))) {
                        // a broader day group covering this one is enabled
                        return false; 
                    }
                }
            }
            return true;
        }
    }          
}
