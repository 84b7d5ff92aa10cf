/*
 * Builds password-input editors bound to one field of a record. Input is not trimmed, and the size
 * and optional maxlength attributes come from the source that created the editor. When the field's
 * UNIQUE user property is Boolean TRUE, a validator queries persistence for other rows that
 * already hold the typed value and fails if it finds any. There are two shared sources, 30 and 55
 * columns wide, and neither limits length.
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
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.validator.AbstractValidator;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;

public class SinglePasswordEditorSource implements IEditorSource
{
    /**
     * Default shared source: 30 columns, no maxlength attribute.
     */
    static final SinglePasswordEditorSource INSTANCE = new SinglePasswordEditorSource(30,-1);
    static final SinglePasswordEditorSource _instanceLong = new SinglePasswordEditorSource(55,-1);
    
    /**
     * These defaults are always overwritten, because every constructor ends in the two-argument
     * one.
     */
    private int size = 30;
    private int maxLength = -1;
    
    /**
     * Leaves maxLength at -1, which means no maxlength attribute is written.
     */
    public SinglePasswordEditorSource(int size)
    {
        this(size,-1);
    }
    
    public SinglePasswordEditorSource(int size, int maxLength)
    {
        super();
        this.size = size;
        this.maxLength = maxLength;
    }

    public static SinglePasswordEditorSource getSharedInstance()
    {
        return INSTANCE;
    }

    public static SinglePasswordEditorSource getWideInstance()
    {
        return _instanceLong;
    }
	
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta)
    {
        return new StringEditor(id,formMeta,editMode,record);
    }

    /**
     * A non-static inner class, so each editor reads size and maxLength from the source that
     * created it.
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

        private class PersistentFieldTextField extends PasswordTextField implements IRecordFieldComponent
        {
            public PersistentFieldTextField(String id)
            {
                super(id);

                // The UNIQUE property is read once, when the field is built; changing it later
                // does not add or remove the validator.
                if (Boolean.TRUE.equals(getFieldMeta().getUserProperty(PersistentRecord.UNIQUE)))
                {
                    add(new AbstractValidator<String>()
                    {
                        protected void onValidate(IValidatable<String> validatable)
                        {
                            FieldModel model = (FieldModel) getModel();
                            SRecordInstance record = model.getRecord();

                            GatewayContext context =
                                    ((IgnitionWebApp) Application.get()).getContext();

                            String attempt = validatable.getValue();

                            // Matches rows of the same record type whose field equals the typed
                            // value.
                            SQuery query = new SQuery(record.getMeta()).eq(getFieldMeta(), attempt);
                            // An existing row must not count as a clash with itself. For example,
                            // a row with key 7 that keeps its value adds the condition "key not 7"
                            // for each primary key, so saving it unchanged passes.
                            if (!record.isNewRow())
                            {
                                for (SFieldScalar pk : record.getMeta().getPrimaryKeys())
                                {
                                    query.ne(pk, record.getObject(pk));
                                }
                            }

                            // Any returned row means another record already holds this value.
                            List probe = context.getPersistenceInterface().query(query);

                            if (probe.size() > 0)
                            {
                                // The message comes from the resource key returned by resourceKey
                                // below.
                                error(validatable);

                            }
                        }

                        protected String resourceKey()
                        {
                            return "TextFieldEditor.Unique";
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
                // The type is set before the superclass runs, so the superclass's tag handling
                // sees a password input whatever the markup says.
                tag.put("type", "password");
                super.onComponentTag(tag);
                // Set after the superclass call, so this size replaces any size written in the
                // markup.
                tag.put("size", size);

                // A negative maxLength writes no attribute, leaving length unlimited in the
                // browser.
                if( maxLength >= 0 ) {
                	tag.put("maxlength", maxLength);
                }
            }
            
            protected boolean shouldTrimInput()
            {
            	// No trimming, so spaces count: " abc " keeps all five characters as the password.
            	return false;
            }
        }
    }
}
