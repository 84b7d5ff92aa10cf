/*
 * Builds plain text-input editors bound to one field of a record. Each editor's field writes a
 * size attribute, writes a maxlength only when it is zero or more, and adds the "textfield-wide"
 * style class when the size is at least 55. When the field's UNIQUE user property is Boolean TRUE,
 * a validator queries persistence for other rows with the same value and reports a
 * "TextFieldEditor.Unique" error if it finds any. There are two shared sources, 30 and 55 columns
 * wide, and subclasses reuse the editor and field classes.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.FieldModel;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;

import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;

/**
 * TextFieldEditorSource simply returns a text field component
 * which is bound to a field of the record.
 */

public class TextFieldEditorSource implements IEditorSource
{
    /**
     * Default source: 30 columns, no length limit.
     */
    static final TextFieldEditorSource INSTANCE = new TextFieldEditorSource(30,-1);
    /**
     * Wide source: 55 columns, which reaches the wide-style threshold in onComponentTag.
     */
    static final TextFieldEditorSource _instanceLong = new TextFieldEditorSource(55,-1);
    
    private int size = 30;
    private int maxLength = -1;
    
    public TextFieldEditorSource(int size)
    {
        this(size,-1);
    }
    
    /**
     * Every other constructor ends here, so the field defaults above are always overwritten.
     */
    public TextFieldEditorSource(int size, int maxLength)
    {
        super();
        this.size = size;
        this.maxLength = maxLength;
    }

    public static TextFieldEditorSource getSharedInstance()
    {
        return INSTANCE;
    }

    public static TextFieldEditorSource getWideInstance()
    {
        return _instanceLong;
    }
	
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta)
    {
        return new StringEditor(id,formMeta,editMode,record);
    }

    /**
     * A non-static inner class, so each editor's field reads size and maxLength from the source
     * that created it.
     */
    public class StringEditor extends AbstractFormComponentEditor
    {
        public StringEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record)
        {
            super(id, formMeta, editMode, record);
        }

        protected FormComponent createFormComponent(String id)
        {
            return new PersistentFieldTextField(id);
        }

        /**
         * Protected so subclass editors can extend this field and keep its uniqueness check and
         * tag handling.
         */
        protected class PersistentFieldTextField extends TextField<String> implements IRecordFieldComponent
        {
            public PersistentFieldTextField(String id)
            {
                super(id);

                // Read once when the field is built; the validator exists only when the property
                // is exactly Boolean TRUE.
                if (Boolean.TRUE.equals(getFieldMeta().getUserProperty(PersistentRecord.UNIQUE)))
                {
                    add(new IValidator<String>()
                    {
                        public void validate(IValidatable<String> validatable)
                        {
                            FieldModel model = (FieldModel) getModel();
                            SRecordInstance record = model.getRecord();

                            GatewayContext context =
                                    ((IgnitionWebApp) Application.get()).getContext();

                            String attempt = validatable.getValue();

                            // Finds rows of the same record type whose field equals the typed
                            // value.
                            SQuery query = new SQuery(record.getMeta()).eq(getFieldMeta(), attempt);
                            // A saved row is excluded from its own check with a not-equal
                            // condition for each primary key. For example, a row with key 12 that
                            // keeps its name queries for "name equal, key not 12" and passes; a
                            // new row has no such exclusion.
                            if (!record.isNewRow())
                            {
                                for (SFieldScalar pk : record.getMeta().getPrimaryKeys())
                                {
                                    query.ne(pk, record.getObject(pk));
                                }
                            }

                            List probe = context.getPersistenceInterface().query(query);

                            // One match is enough to fail, whatever the count.
                            if (probe.size() > 0)
                            {
                                validatable.error(new ValidationError().addKey("TextFieldEditor.Unique"));
                            }
                        }
                    });

                }

            }

            public SFieldMeta getFieldMeta()
            {
                return StringEditor.this.getFormMeta().getField();
            }

            protected void onComponentTag(ComponentTag tag)
            {
                // Set before the superclass runs so its tag handling sees a text input even if the
                // markup gives another type.
                tag.put("type", "text");
                super.onComponentTag(tag);
                // Written after the superclass call, so this value wins over any size in the
                // markup.
                tag.put("size", size);

                if( maxLength >= 0 ) {
                	tag.put("maxlength", maxLength);
                }
                
                // Wide fields use the textfield-wide style class
                if( size >= 55 )
                {
                	tag.put("class", "textfield-wide" );
                }
            }
        }
    }
}
