/*
 * Supplies checkbox editors: one shared, stateless source creates a BooleanEditor on each
 * newEditorComponent call, and that editor wraps a Wicket CheckBox which reports its field
 * metadata through IRecordFieldComponent.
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
    static final CheckboxEditorSource _instance = new CheckboxEditorSource();

    public static CheckboxEditorSource getSharedInstance() {
        return _instance;
    }

    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record,
                                        FormMeta formMeta) {
        return new BooleanEditor(id, formMeta, editMode, record);
    }

    /**
     * Inner (non-static) class, so each editor keeps a reference to the source that made it.
     */
    public class BooleanEditor extends AbstractFormComponentEditor {
        public BooleanEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
            super(id, formMeta, editMode, record);
        }

        protected FormComponent createFormComponent(String id) {
            return new PersistentFieldTextField(id);
        }


        private class PersistentFieldTextField extends CheckBox implements IRecordFieldComponent {
            public PersistentFieldTextField(String id) {
                super(id);
            }

            public SFieldMeta getFieldMeta() {
                // Reads through the enclosing editor's FormMeta model, so it follows whatever
                // FormMeta that panel holds.
                return getFormMeta().getField();
            }


            @Override
            protected void onComponentTag(final ComponentTag tag) {
                // Setting the type before the superclass runs means the tag already carries the
                // type CheckBox expects, whatever the markup says.
                tag.put("type", "checkbox");

                super.onComponentTag(tag);
            }
        }
    }
}
