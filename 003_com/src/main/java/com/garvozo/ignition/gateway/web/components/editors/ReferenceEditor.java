/*
 * Edits a reference field as a drop-down of the records the field points to. The constructor
 * either takes a DropDownChoice from the caller or builds a PersistentFieldDropdownChoice. Either
 * way it installs the form meta's validators and a label before adding the component, so a
 * caller-supplied drop-down is set up the same way. The built choice lists records from a
 * RecordChoiceModel and draws them with a RecordChoiceRenderer that uses a localized label for the
 * null entry. It turns submitted choice ids into KeyValue objects, so the model always gets a
 * KeyValue and a missing record maps to a key built from the field.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordChoiceModel;
import com.garvozo.ignition.gateway.web.models.RecordChoiceRenderer;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SRecordInstance;

/**
 * Edits a reference field type. Reference fields are displayed
 * as drop down lists
 */

public class ReferenceEditor extends AbstractEditor
{
	/**
	 * Read by the inner drop-down's constructor, so it must be set before that drop-down is built.
	 */
	boolean includeNullOption = false;
	DropDownChoice dropDownChoice = null;

	public ReferenceEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record, boolean includeNullOption) {
		this(id,formMeta,editMode,record,includeNullOption,null);
	}
	
	public ReferenceEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record, boolean includeNullOption,DropDownChoice dropDownChoiceParam) {
		super(id, formMeta, editMode, record);

		// Assigned before the drop-down is created below; reversing these steps would make the
		// choice model always see false.
		this.includeNullOption = includeNullOption;

		// A drop-down passed in by the caller replaces the built one entirely, and then
		// includeNullOption has no effect on its choices.
		dropDownChoice =
				(dropDownChoiceParam != null)? dropDownChoiceParam : 
					new PersistentFieldDropdownChoice("editor", record);
		formMeta.installValidators(dropDownChoice);

		// Use lenient resource model to have field name, even if resource is missing in the properties.
		dropDownChoice.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));
		add(dropDownChoice);
	}

	//----------------------------------------------------------------------
	private class PersistentFieldDropdownChoice extends DropDownChoice implements IRecordFieldComponent
	{
		/**
		 * Key built from the reference field itself, returned whenever a submitted id resolves to
		 * no record.
		 */
		KeyValue nullKey;

		public PersistentFieldDropdownChoice(String id, SRecordInstance record)
		{
			super(id);
			// The form meta's field is assumed to be a reference field; any other field type fails
			// this cast with ClassCastException.
			SFieldReference<?> refField = (SFieldReference<?>) ReferenceEditor.this.getFormMeta().getField();

			((IgnitionWebApp)Application.get()).getContext();
			// Null key
			nullKey = new KeyValue(refField);

			// Stays null unless the field is a ReferenceField, which can list record names to
			// leave out of the choices.
			String []supressedNames = null;
			if ( refField instanceof ReferenceField)
				supressedNames = ((ReferenceField)refField).getSupressedNames();
			
			IModel choiceModel = null;
			// When the field points at the same kind of record being edited, the edited record is
			// also passed to the choice model.
			if( record.getMeta().equals(refField.getReferencedRecordMeta()) )
			{
				choiceModel = new RecordChoiceModel(refField.getReferencedRecordMeta(),
						ReferenceEditor.this.includeNullOption,(PersistentRecord)record,supressedNames);
			}
			else
			{
				choiceModel = new RecordChoiceModel(refField.getReferencedRecordMeta(),
						ReferenceEditor.this.includeNullOption,supressedNames);
			}

			setChoices(choiceModel);

			setChoiceRenderer(new RecordChoiceRenderer(refField.getReferencedRecordMeta(),
					BundleUtil.i18n(getLocale(),"RecordEditForm.NullOptionDisplay")));

		}

		public SFieldMeta getFieldMeta() {
			return ReferenceEditor.this.getFormMeta().getField();
		}

		/**
		 * Returning an empty string drops the drop-down's default prompt option, so no placeholder
		 * entry is rendered.
		 */
		protected CharSequence getDefaultChoice(String selectedValue) {
			// No choice index should be selected--leaves Null Key as valid option
			return "";
		}

		/**
		 * Allows submitting no selection, which convertChoiceIdToChoice turns into the null key.
		 */
		public boolean isNullValid() {
			return true;
		}

		/**
		 * A null model object is shown as the renderer's null id, so the null entry appears
		 * selected instead of nothing matching.
		 */
		public String getModelValue() {
			Object obj = getModelObject();
			if (obj == null)
				return RecordChoiceRenderer.NULL_ID;
			return obj.toString();
		}
		
		protected Object convertChoiceIdToChoice(String id) {
			// The base lookup finds the choice with this id; its result must be a record or null,
			// or the cast fails.
			SRecordInstance record = (SRecordInstance)super.convertChoiceIdToChoice(id);
			if (record == null)
				return nullKey;
			else
				return new KeyValue(record);
		}
	}
}
