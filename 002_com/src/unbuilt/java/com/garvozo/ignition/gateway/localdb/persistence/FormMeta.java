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
 * The FormMeta class contains meta information to aid in the creation of forms for a given schema. Each 
 * field in a PersistentRecord, or in a nested or associated record should contain FormMeta information
 * so that the form can be built.
 */
public class FormMeta implements Serializable, Comparable<FormMeta> {
	
	/**
	 * A shared empty list that is handed out when a field has no validators; it must never be
	 * added to.
	 */
	private static final List<IValidator> EMPTY_LIST = new ArrayList<IValidator>(0);
	
	/**
	 * Link back to the meta model for the field. 
	 */
	protected SFieldMeta field;
	/**
	 * The name field contains the name key for the field
	 * default : the RecordClass.field.Name
	 */
	protected String fieldNameKey;
	/**
	 * The description key is the default mouseover or info block for a given field.
	 * default: the RecordClass.field.Desc
	 */
	protected String fieldDescriptionKey;
	
	/**
	 * A mouseover description for the field to use when the field is being created
	 */
	protected String fieldDescriptionKeyAddMode =null;
	/**
	 * A mouseover description for the field to use when the field is being edited
	 */
	protected String fieldDescriptionKeyEditMode =null;
	
	/**
	 * This boolean property determines whether the default value of a list should be shown as
	 * the first member. This is useful for optional lists. Default for this is TRUE. 
	 */
	protected boolean showDefault = true;
	
	/**
	 * Determines whether the field should be hidden or shown in the form display. Default is
	 * visible.
	 */
	protected boolean visible = true;
	
	/**
	 * determines whether or not the field is editable in the form display. Default is editable.
	 */
	protected boolean enabled = true;
	
	/**
	 * Whether the field's value should be HTML-escaped when displayed. Default is true.
	 */
	protected boolean escapeHTMLOnDisplay = true;
	/**
	 * Field order defaults is set upon construction as its position inside the record.
	 * The fields can be re-sorted at runtime for such actions.
	 */
	protected int fieldOrder=0;
	/**
	 * A list of validators to run for the field. Multiple validators for the field can be put in a composite
	 * validation list.
	 */
	protected List<IValidator> validators;
	
	/**
	 * The category can be used to group fields together within the form.
	 */
	protected Category category;
	
	/**
	 * A locked version of the validator list. 
	 */
	private List<IValidator> readOnlyValidatorList;
	
	private IEditorSource editorSource;
	
	private IExtendedDescriptionSource extendedDescriptionSource = null;
	
	
	public FormMeta(SFieldMeta field){	
		this(field,null);
	}//FormMeta
	
	
	public FormMeta(SFieldMeta field,IEditorSource editorSource){
		
		this.field = field;
		this.editorSource = editorSource;
		// The keys default to SimpleClassName.fieldName.Name and .Desc, e.g. a field host on
		// SomeRecord gives SomeRecord.host.Name.
		fieldNameKey = field.getRecordMeta().getUserClass().getSimpleName()+
						"."+field.getFieldName()+".Name";
		fieldDescriptionKey = field.getRecordMeta().getUserClass().getSimpleName()+
						"."+field.getFieldName()+".Desc";
		
		// The default order is the field's position in its record meta. It is -1 if the field is
		// not in that list.
		fieldOrder = field.getRecordMeta().getFieldMetas().indexOf(field);
		

    }//FormMeta
	
	@Override
	public String toString() {
		return "FormMeta["+field.getRecordMeta().getTableName()+"."+
							field.getFieldName()+"]";
	}//toString
	
	public SFieldMeta getField(){
		
		return field;
		
	}//getField
	
	/**
	 * Clearing the cached read-only list makes the next getValidators call take a new snapshot
	 * that includes this validator.
	 */
	public synchronized FormMeta addValidator(IValidator validator){
		
		if (validators==null){
            validators = new ArrayList<IValidator>();
        }
        validators.add(validator);
        readOnlyValidatorList = null;
        return this;
		
    }//addValidator
    
    /**
     * The returned list is a snapshot and cannot be modified; validators added later show up only
     * in a new call. With no validators, one shared empty list is returned.
     */
    public synchronized List<IValidator> getValidators(){
    	
        if (readOnlyValidatorList==null) {
            if (validators!=null) {
                readOnlyValidatorList = Collections.unmodifiableList(new ArrayList<IValidator>(validators));
            } else {
                readOnlyValidatorList = EMPTY_LIST; 
            }
        }
        return readOnlyValidatorList;
		
    }//getValidators
    
    public boolean isVisible(){
    	
    	return visible;
    	
    }//isVisible
    
    public FormMeta setVisible(boolean visible){
        
        this.visible = visible;
        return this;
        
    }//setVisible
    
    public Category getCategory(){
    	
    	return category;
    	
    }//getCategory
    
    public FormMeta setCategory(Category category) {
    	
    	this.category = category;
    	return this;
    	
    }//setCategory(Category)
    
    /**
     * Replaces any category that was set before with a new non-advanced one.
     */
    public FormMeta setCategory(String displayKey,int order){
        
        category = new Category(displayKey,order);
        return this;
        
    }//setCategory
    
    
    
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
		this.fieldNameKey = fieldNameKey;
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
	 * Override this method if you wish to provide an extra description for the field.
	 * @return
	 */
	public IModel getExtendedDescription(SRecordInstance record){
		
		return null;
		
	}//getExtendedDescription

	/**
	 * Creates a new model as either an edit component or a view component. If this.editorSource 
	 * is not null, then that source is used. Othewise, an UnknownEditorType component is used 
	 * to inform the user that there is in fact data.
	 * 
	 * @param id     the component id
	 * @param mode   whether the view is in view or edit mode
	 * @param record the record being edited
	 * @return
	 */
	public Component newEditorComponent(String id,RecordEditMode mode,SRecordInstance record){
		
		// With no editor source set, an UnknownEditorType is shown so the user can still see that
		// the field holds data.
		if(editorSource!=null) return editorSource.newEditorComponent(id,mode,record,this);
		else return new UnknownEditorType(id,this, mode, record);
		
	}//newEditorComponent

	/**
	 * getter for the field
	 * @return
	 */
	public IEditorSource getEditorSource() {
		return editorSource;
	}

	/**
	 * Setter for the field
	 * @param editorSource
	 */
	public FormMeta setEditorSource(IEditorSource editorSource) {
		this.editorSource = editorSource;
		return this;
	}


	/**
	 * getter for field. Default is true
	 * @return
	 */
	public boolean isShowDefault() {
		return showDefault;
	}

	/**
	 * setter for field
	 * @param showDefault
	 * @return
	 */
	public FormMeta setShowDefault(boolean showDefault) {
		this.showDefault = showDefault;
		return this;
	}

	/**
	 * We use this method to set and install the form validators
	 * for a given field. The component is required if the field
	 * is mandatory, and enabled if this meta is enabled.
	 */
	public FormComponent installValidators(FormComponent c){
		
		List<IValidator> validators = this.getValidators();
		// Required comes from the field's mandatory flag, and enabled comes from this meta.
		c.setRequired(field.isMandatory());
		c.setEnabled(this.isEnabled());
        for(IValidator val:validators) c.add(val);
		return c;
		
	}//installValidators


	@Override
	public int compareTo(FormMeta o) {
		// Sorts by fieldOrder first; equal orders fall back to the field name, ignoring case.
		return (this.fieldOrder<o.fieldOrder?-1:(this.fieldOrder>o.fieldOrder?1:
							(this.field.getFieldName().compareToIgnoreCase(o.field.getFieldName()))));
	}//compareTo


	/**
	 * @return the fieldDescriptionKeyAddMode
	 */
	public String getFieldDescriptionKeyAddMode() {
		// Falls back to the general description key when no add-mode key is set.
		return (fieldDescriptionKeyAddMode == null?getFieldDescriptionKey():fieldDescriptionKeyAddMode);
	}

	/**
	 * If non-null, then this is the description key for the field. This should be used as a "mouse over" 
	 * for a field when the edit mode panel is in "add" mode.
	 * @param fieldDescriptionKeyAddMode
	 */
	public FormMeta setFieldDescriptionKeyAddMode(String fieldDescriptionKeyAddMode) {
		this.fieldDescriptionKeyAddMode = fieldDescriptionKeyAddMode;
		return this;
	}

	/**
	 * @return the fieldDescriptionKeyEdit
	 */
	public String getFieldDescriptionKeyEditMode() {
		// Falls back to the general description key when no edit-mode key is set.
		return (fieldDescriptionKeyEditMode == null?getFieldDescriptionKey():fieldDescriptionKeyEditMode) ;
	}

	/**
	 * If non-null, then this is the description key for the field. This should be used as a "mouse over" 
	 * for a field when the edit mode panel is in "edit" mode. 
	 * @param fieldDescriptionKeyEdit
	 */
	public FormMeta setFieldDescriptionKeyEditMode(String fieldDescriptionKeyEdit) {
		this.fieldDescriptionKeyEditMode = fieldDescriptionKeyEdit;
		return this;
	}


	/**
	 * @return the extendedDescriptionSource
	 */
	public IExtendedDescriptionSource getExtendedDescriptionSource() {
		return extendedDescriptionSource;
	}


	/**
	 * @param extendedDescriptionSource the extendedDescriptionSource to set
	 */
	public FormMeta setExtendedDescriptionSource(
			IExtendedDescriptionSource extendedDescriptionSource) {
		this.extendedDescriptionSource = extendedDescriptionSource;
		return this;
	}


	public boolean isEnabled() {
		return enabled;
	}


	public FormMeta setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	/**
	 * @return the escapeHTMLOnDisplay
	 */
	public boolean isEscapeHTMLOnDisplay() {
		return escapeHTMLOnDisplay;
	}


	/**
	 * If set to true, then this field will be escaped on display.
	 * @param escapeHTMLOnDisplay
	 */
	public FormMeta setEscapeHTMLOnDisplay(boolean escapeHTMLOnDisplay) {
		this.escapeHTMLOnDisplay = escapeHTMLOnDisplay;
		return this;
	}


	public interface IExtendedDescriptionSource extends java.io.Serializable {
		
		public String getExtendedDescription(Locale locale,RecordEditMode mode,SRecordInstance record);
		
	}//IExtendedDescriptionSource
	
}//FormMeta
