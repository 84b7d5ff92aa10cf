/*
 * Supplies checkbox editors for record fields through one shared source. Each BooleanEditor
 * inherits the field row from its base editor and uses a CheckBox that reports the field metadata
 * through IRecordFieldComponent.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.FormComponent;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class CheckboxEditorSource implements IEditorSource {
    static final CheckboxEditorSource INSTANCE = new CheckboxEditorSource();
    
    public static CheckboxEditorSource getSharedInstance() {
        return INSTANCE;
    }
    
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
        return new BooleanEditor(id, formMeta, editMode, record);
    }
    
    /**
     * This is an inner class, so each editor holds a reference to the source instance that created
     * it.
     */
    public class BooleanEditor extends AbstractFormComponentEditor {
        
        public BooleanEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
            super(id, formMeta, editMode, record);
        }

        protected FormComponent createFormComponent(String id) {
            return new PersistentFieldTextField(id);
        }
        
        /**
         * A Wicket CheckBox that is also an IRecordFieldComponent.
         */
        protected class PersistentFieldTextField extends CheckBox implements IRecordFieldComponent {
            
            public PersistentFieldTextField(String id) {
                super(id);
            }
            
            /**
             * Reads through the enclosing editor's model, so it returns the same FormMeta field
             * that the editor was built with.
             */
            public SFieldMeta getFieldMeta() {
                return getFormMeta().getField();
            }
            
            @Override
            protected void onComponentTag(ComponentTag tag) {
                // The type is set before the superclass handling, so the tag is a checkbox input
                // whatever type the markup declares.
                tag.put("type", "checkbox");
                super.onComponentTag(tag);
            }
        }
    }
}
