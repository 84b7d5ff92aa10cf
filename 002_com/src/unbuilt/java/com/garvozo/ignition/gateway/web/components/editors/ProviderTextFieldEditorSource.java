/*
 * Supplies a text field editor that rejects input equal to "System" or "Client", in any letter
 * case. The error is a localized message that includes the rejected text. It reuses
 * TextFieldEditorSource's StringEditor and text field, swapping in a subclass that adds this
 * validator on top of whatever the parent field adds, such as the uniqueness check. The shared
 * instance uses size 30.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.FieldModel;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

import fenmevik.dataset.SRecordInstance;

/**
 * 	Editor for making sure that provider& repository names are not "Client" or "System".
 *  
 */
public class ProviderTextFieldEditorSource extends TextFieldEditorSource {
	/**
	 * A max length of -1 means the inherited tag code writes no maxlength attribute, since it
	 * writes one only for values of 0 or more.
	 */
	static final ProviderTextFieldEditorSource _instance = new ProviderTextFieldEditorSource(30, -1);

	public static ProviderTextFieldEditorSource getSharedInstance() {
		return _instance;
	}

	public ProviderTextFieldEditorSource(int size, int maxLength) {
		super(size, maxLength);
	}

	public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
		return new ProviderStringEditor(id, formMeta, editMode, record);
	}

	/**
	 * Prevent the use of "System" or "Client" as a repository or provider name
	 * 
	 */
	@SuppressWarnings("serial")
	private class ProviderStringEditor extends StringEditor {
		public ProviderStringEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
			super(id, formMeta, editMode, record);
		}

		/**
		 * Replaces the component the inherited StringEditor would create with the subclass that
		 * carries the reserved-name validator.
		 */
		protected FormComponent createFormComponent(String id) {
			return new ProviderPersistentFieldTextField(id);
		}

		private class ProviderPersistentFieldTextField extends PersistentFieldTextField {
			public ProviderPersistentFieldTextField(String id) {
				super(id);

				add(new IValidator<String>() {
					public void validate(IValidatable<String> validatable) {
						FieldModel model = (FieldModel) getModel();
						model.getRecord();
						GatewayContext context = (GatewayContext) Application.get();

						String attempt = validatable.getValue();

						// A null value skips the check. Because the whole string is compared,
						// "system" or "CLIENT" fail while "Systems" passes.
						if (attempt != null && (attempt.equalsIgnoreCase("System") ||
							attempt.equalsIgnoreCase("Client"))) {
							validatable.error(new ValidationError(BundleUtil.get().getString("TextFieldEditor.InvalidProviderName", attempt)));
						}
					}
				});
			}
		}
	}
}
