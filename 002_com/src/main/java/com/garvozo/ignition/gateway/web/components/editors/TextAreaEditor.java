/*
 * Builds a form panel holding one multi-line text area, with the id "editor", for a record field.
 * Validators and the label key come from the field's FormMeta. The row and column counts given at
 * construction are written onto the rendered textarea tag, and the short constructor uses 6 rows
 * by 45 columns.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.form.TextArea;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class TextAreaEditor extends AbstractEditor {

	int rows;
	int cols;

	public TextAreaEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
		this(id, formMeta, editMode, record, 6, 45);
	}

	public TextAreaEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record, int rows, int cols) {
		super(id, formMeta, editMode, record);
		this.rows = rows;
		this.cols = cols;

		TextArea<String> tf = new PersistentFieldTextArea("editor");
		formMeta.installValidators(tf);
		tf.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));
		add(tf);
	}


	private class PersistentFieldTextArea extends TextArea<String> implements IRecordFieldComponent {
		@SuppressWarnings({"unchecked"})
		public PersistentFieldTextArea(String id) {
			super(id);
		}

		public SFieldMeta getFieldMeta() {
			return getFormMeta().getField();
		}

		@SuppressWarnings({"unchecked"})
		@Override
		protected void onComponentTag(ComponentTag tag) {
			// The super call runs first, so the rows and cols attributes are set after the base
			// tag handling. They read the outer editor's fields, so changing those fields before
			// render changes the output.
			super.onComponentTag(tag);
			tag.put("rows", rows);
			tag.put("cols", cols);
		}

	}
}
