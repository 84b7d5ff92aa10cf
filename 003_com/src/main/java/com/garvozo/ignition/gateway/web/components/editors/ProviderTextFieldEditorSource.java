/*
 * Supplies a text-field editor that rejects the values "System" and "Client", compared without
 * regard to case, and reports a localized error naming the rejected text. It reuses the parent's
 * StringEditor and PersistentFieldTextField and replaces only the form component the editor
 * creates. Size, maxlength, tag rendering and any uniqueness check from the parent therefore still
 * apply, with this rule added on top.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.FieldModel;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

import fenmevik.dataset.SRecordInstance;

public class ProviderTextFieldEditorSource extends TextFieldEditorSource {

    /**
     * Shared instance 30 columns wide; a maxLength of -1 means the parent's tag code writes no
     * maxlength attribute.
     */
    static final ProviderTextFieldEditorSource INSTANCE = new ProviderTextFieldEditorSource(30,-1);
    
	public ProviderTextFieldEditorSource(int size, int maxLength)
	{
		super(size,maxLength);
	}
	
    public static ProviderTextFieldEditorSource getSharedInstance() {
    	return INSTANCE;
    }
    
    /**
     * Each call builds a new editor, so no component is shared between forms even though this
     * source is.
     */
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta){
        return new ProviderStringEditor(id,formMeta,editMode,record);
    }
    
    private class ProviderStringEditor extends StringEditor {

		public ProviderStringEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
			super(id, formMeta, editMode, record);
		}
		
        /**
         * Overrides the parent's factory so the editor holds the provider-checking field instead
         * of a plain text field.
         */
        protected FormComponent createFormComponent(String id) {
            return new ProviderPersistentFieldTextField(id);
		}
		
		private class ProviderPersistentFieldTextField extends PersistentFieldTextField {
		
			public ProviderPersistentFieldTextField(String id){
				// The parent constructor runs first and may already have added the uniqueness
				// validator; the name check below is added after it.
				super(id);
				
				// add a validator which ensures value isn't 'System' or 'Client'
				add(new IValidator<String>() {

					public void validate(IValidatable<String> validatable) {
						
                        FieldModel model = (FieldModel) getModel();  
                        model.getRecord();
                        ((IgnitionWebApp)Application.get()).getContext();
                        
						String attempt = validatable.getValue();
						// A null value is skipped; the whole string must match, so "SYSTEM" fails
						// while "Systems" passes.
						if( attempt != null && (
								attempt.equalsIgnoreCase("System")
							  ||attempt.equalsIgnoreCase("Client")))	
						{
							// The rejected text is passed as the message argument, so the error
							// shows exactly what the user typed.
							validatable.error(new ValidationError(
								BundleUtil.get().getString("TextFieldEditor.InvalidProviderName",new Object[]{attempt})));
						}
					}				
				});
			}
		}	
	}
}
