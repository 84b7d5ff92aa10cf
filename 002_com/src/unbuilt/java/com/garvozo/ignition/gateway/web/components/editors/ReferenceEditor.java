/*
 * Builds a dropdown for a reference field, listing records of the referenced record type through
 * RecordChoiceModel, with an optional null option. A chosen id is converted into a KeyValue for
 * the selected record. A single null KeyValue, built from the reference field, is returned when no
 * record matches. When the record being edited is itself of the referenced type, that record is
 * also handed to the choice model.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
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

public class ReferenceEditor extends AbstractEditor {
	/**
	 * Must be set before the inner dropdown is constructed, because its constructor reads this
	 * field.
	 */
	boolean includeNullOption = false;

	public ReferenceEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record, boolean includeNullOption) {
		super(id, formMeta, editMode, record);
		this.includeNullOption = includeNullOption;

		PersistentFieldDropdownChoice dropdown = new PersistentFieldDropdownChoice("editor", record);
		formMeta.installValidators(dropdown);
		dropdown.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));
		add(dropdown);
	}


	@SuppressWarnings("unchecked")
	private class PersistentFieldDropdownChoice extends DropDownChoice implements IRecordFieldComponent {
		KeyValue nullKey;

		public PersistentFieldDropdownChoice(String id, SRecordInstance record) {
			super(id);
			// The cast is unconditional, so this editor only works on fields whose meta is an
			// SFieldReference.
			SFieldReference refField = (SFieldReference) getFormMeta().getField();
			GatewayContext context = (GatewayContext) Application.get();

			nullKey = new KeyValue(refField);

			IModel choiceModel;
			// Self-referencing case: the record's own meta equals the referenced meta, so the
			// record is passed along, cast to PersistentRecord.
			if (record.getMeta().equals(refField.getReferencedRecordMeta())) {
				choiceModel = new RecordChoiceModel(refField.getReferencedRecordMeta(), includeNullOption, (PersistentRecord) record);
			}
			else {
				choiceModel = new RecordChoiceModel(refField.getReferencedRecordMeta(), includeNullOption);
			}

			setChoices(choiceModel);

			setChoiceRenderer(new RecordChoiceRenderer(refField.getReferencedRecordMeta(),
					BundleUtil.__(getLocale(), "RecordEditForm.NullOptionDisplay")));
		}

		public SFieldMeta getFieldMeta() {
			return getFormMeta().getField();
		}

		protected CharSequence getDefaultChoice(String selectedValue) {
			return "";
		}


		public String getModelValue() {
			Object obj = getModelObject();
			// A null selection is reported as RecordChoiceRenderer.NULL_ID instead of calling
			// toString.
			if (obj == null) return RecordChoiceRenderer.NULL_ID;
			return obj.toString();
		}

		@Override
		protected Object convertChoiceIdToChoice(String id) {
			Object idAsObj = super.convertChoiceIdToChoice(id);
			SRecordInstance record = (SRecordInstance) idAsObj;
			// An id that resolves to no record yields the prebuilt nullKey rather than null.
			if (record == null) return nullKey;
			return new KeyValue(record);
		}


		public boolean isNullValid() {
			return true;
		}
	}
}
