package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.IEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.UnknownEditorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.validation.IValidator;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

/**
 * <p>Describes how a certain field should render in a record form.
 */
public class FormMeta implements Serializable, Comparable<FormMeta> {

	protected SFieldMeta field;
	protected String fieldNameKey;
	protected String fieldDescriptionKey;
	/** description keys to use when this field is being added or edited; fall back to fieldDescriptionKey when null */
	protected String fieldDescriptionKeyAddMode = null, fieldDescriptionKeyEditMode = null;
	protected boolean showDefault = true;
	protected boolean visible = true, enabled = true, required = false, escapeHtmlOnDisplay = true;
	protected int fieldOrder = 0;
	protected List<IValidator> validators;
	protected Category category;
	
	/**
	 * This single shared empty list is handed out to every FormMeta that has no validators, so
	 * callers must not change the returned list.
	 */
	private static final List<IValidator> EMPTY_LIST = new ArrayList<IValidator>(0);
	private List<IValidator> readOnlyValidatorList;
	private IEditorSource editorSource;
	private IExtendedDescriptionSource extendedDescriptionSource = null;
	
	public FormMeta(SFieldMeta field) {
	    this(field, null);    
	}
	
	public FormMeta(SFieldMeta field, IEditorSource editorSource) {
		this.field = field;
		this.editorSource = editorSource;
		// Resource keys follow the pattern class.field.Name and class.field.Desc; for example, a
		// field "port" on class Device gives "Device.port.Name".
		fieldNameKey = field.getRecordMeta().getUserClass().getSimpleName()+"."+field.getFieldName()+".Name";
		fieldDescriptionKey = field.getRecordMeta().getUserClass().getSimpleName()+"."+field.getFieldName()+".Desc";
		// The default order is the position of the field in the record metadata, so forms follow
		// the order in which fields are declared.
		fieldOrder = field.getRecordMeta().getFieldMetas().indexOf(field);
	}
	
	@Override
	public String toString() {
	    return "FormMeta["+field.getRecordMeta().getTableName()+"."+field.getFieldName()+"]";
	}
	
	public SFieldMeta getField(){
		return field;
	}
	
	public synchronized FormMeta addValidator(IValidator validator) {
		if (validators==null) {
			validators = new ArrayList<IValidator>();
		}
		validators.add(validator);
		// Clearing the cached snapshot makes the next getValidators call include the new
		// validator.
		readOnlyValidatorList = null;   // reset the readonly list
		return this;
	}
	
	public synchronized List<IValidator> getValidators() {
		if (readOnlyValidatorList==null) {
			if (validators != null) {
				// The snapshot is a copy, so lists already returned to callers do not change when
				// validators are added later.
				readOnlyValidatorList = Collections.unmodifiableList(new ArrayList<IValidator>(validators));
			} else {
				readOnlyValidatorList = EMPTY_LIST;
			}
		}
		return readOnlyValidatorList; 
	}
	
	public boolean isVisible() {
		return visible;
	}

	public FormMeta setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}
	
	public boolean isRequired() {
		return required;
	}

	public FormMeta setRequired(boolean required) {
		this.required = required;
		return this;
	}

	public Category getCategory() {
		return category;
	}
	
	public FormMeta setCategory(Category category) {
		this.category = category;
		return this;
	}
	
	public FormMeta setCategory(String displayKey,int order) {
		category = new Category(displayKey,order);
		return this;
	}
	
	public int getFieldOrder() {
		return fieldOrder;
	}
	
	public FormMeta setFieldOrder(int fieldOrder) {
		this.fieldOrder = fieldOrder;
		return this;
	}

	public String getFieldNameKey() {
		return fieldNameKey;
	}
	
	public FormMeta setFieldNameKey(String fieldNameKey) {
		this.fieldNameKey =fieldNameKey;
		return this;
	}
	
	public String getFieldDescriptionKey() {
		return fieldDescriptionKey;
	}
	
	public FormMeta setFieldDescriptionKey(String fieldDescriptionKey) {
		this.fieldDescriptionKey = fieldDescriptionKey;
		return this;
	}

	/**
	 * Get the extended description model for this field.
	 * @param record the record to build this model for.
	 * @return a model containing the extended description text, or null
	 * if no extended description is available. Returns null by default.
	 */
	public IModel getExtendedDescription(SRecordInstance record) {
		return null;
	}
	
	public Component newEditorComponent(String id, RecordEditMode mode,SRecordInstance record) {
		if( editorSource!=null ) {
			return editorSource.newEditorComponent(id, mode, record, this);
		}
		else {
			// If no editor source is set, a placeholder editor is returned instead of null.
			return new UnknownEditorType(id, this, mode, record);
		}
	}

	public IEditorSource getEditorSource() {
		return editorSource;
	}

	/**
	 * Set the component that should be used to edit this field.
	 * If null, then the default behavior will be used. 
	 */
	public FormMeta setEditorSource(IEditorSource editorSource) {
		this.editorSource = editorSource;
		return this;
	}
	
	public boolean isShowDefault() {
		return showDefault;
	}

	/**
	 * Set the value to be true if the .default property 
	 * should be shown for this field when it is being edited.
	 */
	public FormMeta setShowDefault(boolean showDefault) {
		this.showDefault = showDefault;
		return this;
	}

	/**
	 * Install the required flag, enabled state and all the validators on the component.
	 */
	public FormComponent installValidators(FormComponent c) {
		List<IValidator> validators = getValidators();
		// A field is required if the schema marks it mandatory or if the form marks it required;
		// either one is enough.
		c.setRequired(field.isMandatory() || required);
		c.setEnabled(isEnabled());
		for(IValidator val: validators) {
			c.add(val);
		}
		return c;
	}

	public int compareTo(FormMeta o) {
		// Ordering is by field order first, then by field name without regard to case, so fields
		// with equal order still sort in a stable way.
		return fieldOrder < o.fieldOrder ? -1 : 
			( fieldOrder > o.fieldOrder ? 1 : 
				field.getFieldName().compareToIgnoreCase(o.field.getFieldName())
			);
	}
	
	public String getFieldDescriptionKeyAddMode() {
		return fieldDescriptionKeyAddMode == null ? getFieldDescriptionKey() : fieldDescriptionKeyAddMode;
	}


	public FormMeta setFieldDescriptionKeyAddMode(String fieldDescriptionKeyAddMode) {
		this.fieldDescriptionKeyAddMode = fieldDescriptionKeyAddMode;
		return this;
	}

	public String getFieldDescriptionKeyEditMode() {
		return fieldDescriptionKeyEditMode == null ? getFieldDescriptionKey() : fieldDescriptionKeyEditMode;
	}


	public FormMeta setFieldDescriptionKeyEditMode(String fieldDescriptionKeyEditMode) {
		this.fieldDescriptionKeyEditMode = fieldDescriptionKeyEditMode;
		return this;
	}
	
	public IExtendedDescriptionSource getExtendedDescriptionSource() {
		return extendedDescriptionSource;
	}

	/**
	 * Set the object that will be used to help build the extended description
	 * text for this field's component.
	 */
	public FormMeta setExtendedDescriptionSource(IExtendedDescriptionSource extendedDescriptionSource) {
		this.extendedDescriptionSource = extendedDescriptionSource;
		return this;
	}

	/**
	 * Determine if the field should be enabled (defaults to true).  Forms will
	 * use this to determine how to display the field's editing component.  For
	 * example, a text field that is marked not enabled would appear disabled
	 * (grayed out).
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Set if the field's editing component should be enabled.
	 * @see #isEnabled()
	 */
	public FormMeta setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	/**
	 * Intended to be used in conjunction with the value of this field in a table. <br>
	 * 
	 * By default, most fields should be escaping html when displayed in a table. However
	 * fields whose output is known to be good and don't need to be escaped should set
	 * this setting to false.
	 */
	public boolean isEscapeHTMLOnDisplay() {
		return escapeHtmlOnDisplay;
	}
	
	public FormMeta setEscapeHTMLOnDisplay(boolean b) {
		escapeHtmlOnDisplay=b;
		return this;
	}

    /**
     * <p>Used by components associated with a field to provide an extended
     * (verbose) description of the field.  The method
     * {@link IExtendedDescriptionSource#getExtendedDescription(Locale, RecordEditMode, SRecordInstance)}
     * should be used to pull the complete description.</p>
     * 
     * @see FormMeta#setExtendedDescriptionSource(IExtendedDescriptionSource)
     */
    public static interface IExtendedDescriptionSource extends Serializable {
        
        /**
         * Get the description text that should appear for a field, given the editing scenario and locale.
         */
        public String getExtendedDescription(Locale locale, RecordEditMode mode, SRecordInstance record);
    }
}
