/*
 * Edits a task's name and how it is run, as a wizard step working on the GatewayTaskRecord at the
 * front of the step's model list. A radio group picks one of five ScheduleModes. Each mode that
 * takes input has its own holder: the date field, the cron field, or a DelayModel holding an
 * amount and a TimeUnit. A form validator checks the name and the chosen mode's input, and
 * applyState then writes the mode and a mode-specific schedule string back to the record. Existing
 * schedules are parsed back into those holders when the step is built, so the formats that are
 * written and the formats that are read must stay matched.
 */
package com.garvozo.ignition.gateway.tasks.web;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.ScheduleMode;
import com.garvozo.ignition.gateway.web.components.CronScheduleEditorPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.wicket.Component;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.extensions.yui.calendar.DateTimeField;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.validation.AbstractFormValidator;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class TaskScheduleStep extends WizardStep {

	/**
	 * Choices for the delay unit dropdown, in display order.
	 */
	private static final TimeUnit[] TIME_UNITS = new TimeUnit[] {TimeUnit.SECONDS, TimeUnit.MINUTES, TimeUnit.HOURS, TimeUnit.DAYS};

	private static final String IMMEDIATE_LABEL_TEXT = "Execute Immediately";
	private static final String ONDEMAND_LABEL_TEXT = "Execute On Demand";
	private static final String ATTIME_LABEL_TEXT = "Execute Once, Scheduled";
	private static final String ATDELAY_LABEL_TEXT = "Execute Once, Delayed";
	private static final String SCHEDULED_LABEL_TEXT = "Execute On Schedule";
	
	/**
	 * Resource keys for the name caption and for the validator's error messages.
	 */
	private static final String NAME_TEXTFIELD_LABEL_KEY = "Config.Tasks.TaskName";
	private static final String NAME_TEXTFIELD_REQ_KEY = "Config.Tasks.TaskName.Required";
	private static final String ATTIME_DATETIMEFIELD_REQ_KEY = "Config.Tasks.AtTime.Required";
	private static final String ATDELAY_TEXTFIELD_REQ_KEY = "Config.Tasks.AtDelay.Required";
	private static final String ATDELAY_TEXTFIELD_INVALID_KEY = "Config.Tasks.AtDelay.Invalid";

	
	
	private static final String FORM = "form";

	private static final String NAME_TEXTFIELD = "name-textfield";
	private static final String NAME_TEXTFIELD_LABEL = "name-textfield-label";
	
	private static final String RADIO_GROUP = "radioGroup";
	
	private static final String IMMEDIATE_RADIO = "immediate";
	private static final String IMMEDIATE_LABEL = "immediate-label";
		
	private static final String ON_DEMAND_RADIO = "ondemand";
	private static final String ON_DEMAND_LABEL = "ondemand-label";

	private static final String ATTIME_RADIO = "attime";
	private static final String ATTIME_LABEL = "attime-label";
	private static final String ATTIME_DATETIMEFIELD = "dateTimeField";
	
	private static final String ATDELAY_RADIO = "atdelay";
	private static final String ATDELAY_LABEL = "atdelay-label";
	private static final String ATDELAY_TEXTFIELD = "delay-textfield";
	private static final String ATDELAY_UNIT_CHOICE = "delay-unit-choice";

	private static final String SCHEDULED_RADIO = "scheduled";
	private static final String SCHEDULED_LABEL = "scheduled-label";
	private static final String SCHEDULED_PANEL = "scheduled-panel";

	/**
	 * Property expressions: "date" and "cron" bind PropertyModels to this step's own fields, while
	 * "delay" and "units" are bound through the CompoundPropertyModel over delayModel.
	 */
	private static final String ONDEMAND_MODEL = "ondemand";
	private static final String DATE_MODEL = "date";
	private static final String UNITS_MODEL = "units";
	private static final String DELAY_MODEL = "delay";

	private static final String SCHEDULED_MODEL = "cron";
	
	/**
	 * Holds the AtTime input, which applyState turns into epoch milliseconds.
	 */
	private Date date;
	/**
	 * Holds the cron expression edited by CronScheduleEditorPanel; it stays null unless the record
	 * was already Scheduled or the editor sets it.
	 */
	private String cron;
	/**
	 * The mode the radio group is bound to; both the validator and applyState read it.
	 */
	private IModel<ScheduleMode> selectedRadio = new Model<ScheduleMode>();
	private DelayModel delayModel;
	
	/**
	 * Wizard step constructor
	 *
	 * @param title the step title
	 * @param dataModel the model for the list whose first entry is the {@link GatewayTaskRecord} being edited.
	 */
	public TaskScheduleStep(IModel<String> title, IModel<List<PersistentRecord>> dataModel) {
		// No summary model is passed to the WizardStep.
		super(title, null, dataModel);


		// Precondition: the list is non-empty and its first entry is a GatewayTaskRecord;
		// otherwise this line throws.
		final GatewayTaskRecord model = (GatewayTaskRecord)dataModel.getObject().get(0);
		
		
		Form form = new Form(FORM);

		// Bound directly to the record's name property.
		TextField<String> taskNameTextField = new HtmlEscapedTextField<>(
		    NAME_TEXTFIELD,
            new PropertyModel<String>(model, "name"));

        Label taskNameLabel = new Label(NAME_TEXTFIELD_LABEL, new LenientResourceModel(NAME_TEXTFIELD_LABEL_KEY));

		// A record with no mode yet starts on Immediate.
		selectedRadio.setObject(model.getMode() == null ? ScheduleMode.Immediate : model.getMode());
		RadioGroup<ScheduleMode> radioGroup = new RadioGroup<ScheduleMode>(RADIO_GROUP, selectedRadio);
		
		Radio<ScheduleMode> immediateRadio = new Radio<ScheduleMode>(IMMEDIATE_RADIO,Model.of (ScheduleMode.Immediate), radioGroup);
		Radio<ScheduleMode> atDelayRadio = new Radio<ScheduleMode>(ATDELAY_RADIO, Model.of(ScheduleMode.AtDelay), radioGroup);
		Radio<ScheduleMode> scheduledRadio = new Radio<ScheduleMode>(SCHEDULED_RADIO, Model.of(ScheduleMode.Scheduled), radioGroup);
		Radio<ScheduleMode> atTimeRadio = new Radio<ScheduleMode>(ATTIME_RADIO, Model.of(ScheduleMode.AtTime), radioGroup);
		Radio<ScheduleMode> onDemandRadio = new Radio<ScheduleMode>(ON_DEMAND_RADIO, Model.of(ScheduleMode.OnDemand), radioGroup);
		
		Label immediateLabel = new Label(IMMEDIATE_LABEL, IMMEDIATE_LABEL_TEXT);
		Label atTimeLabel = new Label(ATTIME_LABEL, ATTIME_LABEL_TEXT);
		Label atDelayLabel = new Label(ATDELAY_LABEL, ATDELAY_LABEL_TEXT);
		Label scheduledLabel = new Label(SCHEDULED_LABEL, SCHEDULED_LABEL_TEXT);
		Label onDemandLabel = new Label(ON_DEMAND_LABEL, ONDEMAND_LABEL_TEXT);
		
		PropertyModel<Date> atTimeFieldModel = new PropertyModel<Date>(this, DATE_MODEL);
		// For an existing AtTime record, the schedule is the millisecond string that applyState
		// wrote, parsed back with Long.parseLong; every other mode starts the picker at the
		// current time.
		atTimeFieldModel.setObject(selectedRadio.getObject() == ScheduleMode.AtTime?new Date(Long.parseLong(model.getSchedule())) : new Date());
		
		DateTimeField atTimeField = new DateTimeField(ATTIME_DATETIMEFIELD, atTimeFieldModel);

		// Only an AtDelay record's schedule is parsed; for example, "5;MINUTES" gives delay "5"
		// and MINUTES, and other modes start with a blank delay in SECONDS.
		delayModel = (selectedRadio.getObject() == ScheduleMode.AtDelay ? DelayModel.fromString(model.getSchedule()) : new DelayModel());
		
		CompoundPropertyModel<DelayModel> atDelayTextFieldModel = new CompoundPropertyModel<DelayModel>(delayModel);
		
		TextField<String> atDelayTextField = new TextField<String>(ATDELAY_TEXTFIELD, atDelayTextFieldModel.bind(DELAY_MODEL));
		
		DropDownChoice<TimeUnit> atDelayChoice = new DropDownChoice<TimeUnit>(
				ATDELAY_UNIT_CHOICE,
				atDelayTextFieldModel.bind(UNITS_MODEL),
				Arrays.asList(TIME_UNITS));
		
		// WordUtils.capitalize only raises the first letter, so the display text stays the enum
		// name, for example "MINUTES"; the id is also the name, so a submitted value maps back to
		// its constant.
		atDelayChoice.setChoiceRenderer(new IChoiceRenderer<TimeUnit>() 
				{
						@Override
						public Object getDisplayValue(TimeUnit object) {
							return WordUtils.capitalize(object.name());
						}

						@Override
						public String getIdValue(TimeUnit object, int index) {
							return object.name();
						}
				});
			
		
		PropertyModel<String> cronPanelModel =new PropertyModel<String>(this,SCHEDULED_MODEL); 
		// The existing schedule is loaded as a cron expression only for records that are already
		// Scheduled.
		if (selectedRadio.getObject()==ScheduleMode.Scheduled) { 
			cronPanelModel.setObject(model.getSchedule());
		}
		CronScheduleEditorPanel cronPanel = new CronScheduleEditorPanel(SCHEDULED_PANEL,cronPanelModel);
		
		// Every radio and every mode's inputs are children of the group, so the markup must nest
		// them inside the radioGroup element.
		radioGroup.add(immediateRadio);
		radioGroup.add(immediateLabel);
		
		radioGroup.add(onDemandRadio);
		radioGroup.add(onDemandLabel);
		
		radioGroup.add(atTimeRadio);
		radioGroup.add(atTimeLabel);
		radioGroup.add(atTimeField);

		radioGroup.add(atDelayRadio);
		radioGroup.add(atDelayLabel);
		radioGroup.add(atDelayTextField);
		radioGroup.add(atDelayChoice);
		
		radioGroup.add(scheduledRadio);
		radioGroup.add(scheduledLabel);
		radioGroup.add(cronPanel);
		
		form.add(taskNameLabel);
		form.add(taskNameTextField);
		
		form.add(radioGroup);
		add(form);
		
		// validate reads the three dependent components below by index (0 is the name, 1 the
		// date-time field, 2 the delay amount), so the order in this array must stay the same.
		add(new AbstractFormValidator() {

		    @Override
		    public FormComponent<?>[] getDependentFormComponents() {

		        return new FormComponent[] { 
		        		taskNameTextField, atTimeField, atDelayTextField
		        } ;
		    }

            @Override
		    public void validate(Form<?> form) {
		        // set the models of the radio button group
		        radioGroup.updateModel(); 
		        
				ScheduleMode selectedMode = selectedRadio.getObject();
				
				// The checks form a single else-if chain, so each submit reports at most one
				// error, and a missing name hides any schedule error.
				if(taskNameTextField.getInput().equals("")) {
					error(getDependentFormComponents()[0], NAME_TEXTFIELD_REQ_KEY);
				}
				else if (selectedMode.equals(ScheduleMode.AtTime) && atTimeField.getConvertedInput() == null)
					error(getDependentFormComponents()[1], ATTIME_DATETIMEFIELD_REQ_KEY);
				else if (selectedMode.equals(ScheduleMode.AtDelay)) {
					if (atDelayTextField.getInput().equals(""))
						error(getDependentFormComponents()[2], ATDELAY_TEXTFIELD_REQ_KEY);
					else if (!atDelayTextField.getInput().matches("\\d+"))
							error(getDependentFormComponents()[2], ATDELAY_TEXTFIELD_INVALID_KEY);
				}
				
		    }
		});
		

	}

	@Override
	public void applyState() {
		// Each mode writes its own schedule format: AtTime stores epoch milliseconds as text,
		// AtDelay stores "amount;UNIT", Scheduled stores the cron string and OnDemand stores the
		// literal "ondemand". Immediate sets only the mode and leaves the schedule as it was.
		ScheduleMode selectedMode = selectedRadio.getObject();
		
		GatewayTaskRecord model = (GatewayTaskRecord)((List<?>)getDefaultModelObject()).get(0);

		model.setMode(selectedMode);
		if (ScheduleMode.AtTime.equals(selectedMode)) 
			model.setSchedule(Long.valueOf(date.getTime()).toString());
		else if (ScheduleMode.AtDelay.equals(selectedMode))
			model.setSchedule(delayModel.toString());
		else if (ScheduleMode.Scheduled.equals(selectedMode))
			model.setSchedule(cron);
		else if (ScheduleMode.OnDemand.equals(selectedMode))
			model.setSchedule("ondemand");
	
		// Hands over to WizardStep's own applyState once the record has been updated.
		super.applyState();
	}
	
	/**
	 * Escapes HTML in the raw input before conversion, so the record gets the escaped name, e.g.
	 * "a<b" becomes "a&lt;b".
	 */
	private class HtmlEscapedTextField<T> extends TextField<T> {
	    HtmlEscapedTextField(String id, IModel<T> model) {
	        super(id, model);
	    }

	    @Override
        public String getInput() {
	        // The validator's empty-name check reads this escaped value, and escaping "" still
	        // gives "".
	        return StringEscapeUtils.escapeHtml4(super.getInput());
        }
	}

	/**
	 * Keeps the delay amount as text plus a TimeUnit, and is stored in the record as
	 * "amount;UNIT".
	 */
	public static class DelayModel implements Serializable {
		String delay = "";
		TimeUnit units = TimeUnit.SECONDS;
		
		/**
		 * Parses only when a ';' follows at least one character: "5;minutes" gives "5" and MINUTES
		 * after upper-casing, while blank text or ";SECONDS" leave the defaults. An unknown unit
		 * name makes TimeUnit.valueOf throw.
		 */
		public static DelayModel fromString(String s) {
			DelayModel ret = new DelayModel();
			if (!StringUtils.isBlank(s)) {
				int ndx = s.indexOf(";");
				if (ndx > 0) {
					ret.setDelay(s.substring(0, ndx));
					ret.setDelayUnits(TimeUnit.valueOf(s.substring(ndx + 1).toUpperCase()));
				}
			}
			return ret;
		}
		
		public String getDelay() {
			return delay;
		}
		
		public void setDelay(String s) {
			this.delay = s;
		}
		
		public TimeUnit getDelayUnits() {
			return units;
		}
		
		public void setDelayUnits(TimeUnit units) {
			this.units = units;
		}
		
		/**
		 * A blank amount is written as "1", so "" with SECONDS gives "1;SECONDS";
		 * TimeUnit.toString returns the constant name, so fromString can read the result back.
		 */
		public String toString() {
			return StringUtils.defaultIfBlank(delay, "1") + ";" + units.toString();
		}
	}
}
