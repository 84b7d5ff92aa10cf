package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.TextAreaEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.TextFieldEditorSource;

import org.apache.wicket.validation.IValidator;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldString;
import fenmevik.dataset.SRecordMeta;

public class StringField extends SFieldString {

    /**
     * Intelligent constructor for a string field.
     */
    public StringField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        // Default maximum length is 4096.
        this(meta, columnName, 4096, pvals);
    }

    /**
     * Intelligent constructor for a string field.
     */
    public StringField(SRecordMeta<?> meta, String columnName, int maxValue, SFieldFlags... pvals) {
        super(meta, columnName, maxValue, pvals);
        // The text field editor is the default; setMultiLine and setWidth replace it.
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, TextFieldEditorSource.getSharedInstance()));
        // This removes the not-null constraint added by the superclass
        setDefault(null);
        
        // There are a few fields whose names are known to be names or descriptions, so
        // we should turn off the show default checkbox
        if ("Description".equals(columnName) || "Desc".equals(columnName) || "Name".equals(columnName)) {
        	getFormMeta().setShowDefault(false);
        }
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public StringField setDefault(String value) {
        return (StringField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    /**
     * Null when no default was given, since the constructor stores null.
     */
    public String getDefault() {
        return (String) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public StringField setIndexed(boolean value) {
        return (StringField) putUserProperty(PersistentRecord.INDEXED, value);
    }

    /**
     * Stored under the UNIQUE user property.
     */
    public StringField setUnique(boolean value) {
        return (StringField) putUserProperty(PersistentRecord.UNIQUE, value);
    }

    // wicket function to add a validator
    public StringField addValidator(IValidator wicketValidator) {
        getFormMeta().addValidator(wicketValidator);
        return this;
    }
    
    public StringField setMultiLine() {
    	// Replaces the editor, so a width set earlier by setWidth is lost.
    	getFormMeta().setEditorSource(TextAreaEditorSource.getSharedInstance());
    	return this;
    }
    
    public StringField setWide() {
    	// Width 55.
    	return setWidth(55);
    }
    
    public StringField setShort() {
    	// Width 10.
    	return setWidth(10);
    }
    
    public StringField setWidth(int width) {
    	// Width is applied only while the editor is a TextFieldEditorSource. Otherwise this is a
    	// no-op, and the existing editor is kept.
    	if (getFormMeta().getEditorSource() instanceof TextFieldEditorSource) {
    		getFormMeta().setEditorSource(new TextFieldEditorSource(width));
    	}
    	return this;
    }

}
