/*
 * Builds a single password input for a field, sized by the size and maxLength given to the source.
 * When the field metadata marks the field UNIQUE, a validator queries the persistence interface
 * for other records of the same type holding the entered value. If any exist, it reports the
 * "TextFieldEditor.Unique" resource key. Input is not trimmed, and the tag is forced to type
 * password. The shared instances have widths 30 and 55, neither with a max length.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.FieldModel;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;

import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.validator.AbstractValidator;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;

/**
 * Spawns a FormComponent for editing a persistant field.
 */

@SuppressWarnings("unchecked")
public class SinglePasswordEditorSource implements IEditorSource {
	static final SinglePasswordEditorSource _instance = new SinglePasswordEditorSource(30, -1);

	public static SinglePasswordEditorSource getSharedInstance() {
		return _instance;
	}

	static final SinglePasswordEditorSource _instanceLong = new SinglePasswordEditorSource(55, -1);

	public static SinglePasswordEditorSource getWideInstance() {
		return _instanceLong;
	}

	public SinglePasswordEditorSource(int size) {
		this(size, -1);
	}

	public SinglePasswordEditorSource(int size, int maxLength) {
		this.size = size;
		this.maxLength = maxLength;
	}

	private int size = 30;
	private int maxLength = -1;

	public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
		return new StringEditor(id, formMeta, editMode, record);
	}


	public class StringEditor extends AbstractFormComponentEditor {
		public StringEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
			super(id, formMeta, editMode, record);
		}

		protected FormComponent createFormComponent(String id) {
			return new PersistentFieldTextField(id);
		}

		private class PersistentFieldTextField extends PasswordTextField implements IRecordFieldComponent {
			public PersistentFieldTextField(String id) {
				super(id);
				// The uniqueness check is attached only when the UNIQUE user property is exactly
				// Boolean.TRUE. A missing property or any other value adds no validator.
				if (Boolean.TRUE.equals(getFieldMeta().getUserProperty(PersistentRecord.UNIQUE))) {
					add(new AbstractValidator() {
						protected void onValidate(IValidatable validatable) {
							FieldModel model = (FieldModel) getModel();
							SRecordInstance record = model.getRecord();
							GatewayContext context = (GatewayContext) Application.get();

							String attempt = (String) validatable.getValue();
							// Matches rows of the record's type whose field equals the entered
							// value. For example, editing a saved row with key 7 adds a not-equal
							// condition on key 7, so the row never clashes with its own stored
							// value.
							SQuery query = new SQuery(record.getMeta()).eq(getFieldMeta(), attempt);
							if (!record.isNewRow()) {
								// exclude the record being edited from the uniqueness check
								for (SFieldScalar pk : record.getMeta().getPrimaryKeys()) {
									query.ne(pk, record.getObject(pk));
								}
							}

							List probe = context.getPersistenceInterface().query(query);
							// A single match is enough to fail validation. A new row excludes
							// nothing, so any stored row with the value counts.
							if (probe.size() > 0) {
								error(validatable);
							}
						}

						protected String resourceKey() {
							return "TextFieldEditor.Unique";
						}
					});
				}
			}

			public SFieldMeta getFieldMeta() {
				return getFormMeta().getField();
			}

			@SuppressWarnings({"unchecked"})
			protected void onComponentTag(ComponentTag tag) {
				// Setting the type before the super call means the tag already reads password when
				// the base class handles it. Size and maxlength are written afterwards.
				tag.put("type", "password");
				super.onComponentTag(tag);
				tag.put("size", size);
				// A negative maxLength, such as the default -1, leaves the maxlength attribute
				// off.
				if (maxLength >= 0) tag.put("maxlength", maxLength);
			}

			protected boolean shouldTrimInput() {
				return false;
			}
		}
	}
}
