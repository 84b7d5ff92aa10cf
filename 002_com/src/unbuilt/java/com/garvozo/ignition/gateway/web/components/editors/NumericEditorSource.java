/*
 * Creates single-line text editors whose input width comes from the source: the default
 * constructor and the shared instance use 20 characters, other instances any size. Each editor
 * wraps a TextField that exposes the field metadata through IRecordFieldComponent.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class NumericEditorSource implements IEditorSource {
    static final NumericEditorSource _instance = new NumericEditorSource();

    public static NumericEditorSource getSharedInstance() {
        return _instance;
    }

    /**
     * Width in characters written into the tag's size attribute; it is read at render time through
     * the outer instance, so all editors from one source share it.
     */
    private int size;

    public NumericEditorSource() {
        this(20);
    }

    public NumericEditorSource(int size) {
        this.size = size;
    }

    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record,
                                        FormMeta formMeta) {
        return new NumberEditor(id, formMeta, editMode, record);
    }

    public class NumberEditor extends AbstractFormComponentEditor {
        public NumberEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
            super(id, formMeta, editMode, record);
        }

        protected FormComponent createFormComponent(String id) {
            return new PersistentFieldTextField(id);
        }


        private class PersistentFieldTextField extends TextField implements IRecordFieldComponent {
            public PersistentFieldTextField(String id) {
                super(id);
            }

            public SFieldMeta getFieldMeta() {
                return getFormMeta().getField();
            }


            @Override
            protected void onComponentTag(final ComponentTag tag) {
                // Set before super so the tag already has the type TextField checks for, whatever
                // the markup declares.
                tag.put("type", "text");

                super.onComponentTag(tag);

                // Written after super so it overrides any size from the markup; with the shared
                // instance this writes 20.
                tag.put("size", size);
            }
        }
    }
}
