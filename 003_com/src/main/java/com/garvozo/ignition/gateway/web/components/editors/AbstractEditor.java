/*
 * Base panel for one record field's editor. It binds the field's FormMeta as the panel model and,
 * during construction, adds a field row with the title, descriptions and a default-value note.
 * Subclasses add their own input component after this constructor returns, and read the field's
 * metadata through getFormMeta.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.components.DynamicEditorFeedbackRow;
import com.garvozo.ignition.gateway.web.components.FormComponentFeedbackRow;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.FormMetaModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.TransparentWebMarkupContainer;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.StringResourceModel;

import fenmevik.dataset.SRecordInstance;

public abstract class AbstractEditor extends Panel {
    
    public AbstractEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        super(id, new FormMetaModel(formMeta));
        // This runs inside the constructor, so an overriding createFieldRow sees the model already
        // set by super but none of a subclass's own fields.
        add(createFieldRow("field-row", editMode, record));
    }
    
    protected FormMeta getFormMeta() {
        return (FormMeta)getDefaultModelObject();
    } 
    
    protected Component createFieldRow(String id, RecordEditMode editMode, SRecordInstance record) {
        final FormMeta formMeta = getFormMeta();
        TransparentWebMarkupContainer container = new TransparentWebMarkupContainer(id);
        
        FormComponentFeedbackRow feedbackContainer = new DynamicEditorFeedbackRow("field-body");

        String descKey;
        // Only EDIT picks the edit-mode description key; any other mode, including null, uses the
        // add-mode key.
        if(editMode == RecordEditMode.EDIT) {
            descKey = formMeta.getFieldDescriptionKeyEditMode();
        } else {
            descKey = formMeta.getFieldDescriptionKeyAddMode();
        }
        MultiLineLabel desc = new MultiLineLabel("field-description",
                        new LenientResourceModel(descKey, ""));
        // Escaping is off, so the resource text is rendered as HTML.
        desc.setEscapeModelStrings(false);
        desc.setVisible(!TypeUtilities.isNullOrEmpty(formMeta.getFieldDescriptionKey()));

        FormMeta.IExtendedDescriptionSource eds = formMeta.getExtendedDescriptionSource();

        // The text is built once, from the current locale, edit mode and record. With no
        // description source it stays an empty, hidden label.
        MultiLineLabel extDesc = new MultiLineLabel("field-description-extended",
                new Model(eds == null ? "" : eds.getExtendedDescription(getLocale(), editMode, record)));
        extDesc.setEscapeModelStrings(false);
        extDesc.setVisible(eds != null);
        
        Object defaultValue = formMeta.getField().getUserProperty(PersistentRecord.DEFAULT_VALUE);
        // The default value is passed as the single argument of the RecordEditForm.FieldDefault
        // message. The label shows only when a default exists and the form meta asks for it to be
        // shown.
        Label def = new Label("field-default", (IModel) new StringResourceModel("RecordEditForm.FieldDefault", null,
                new Object[]{defaultValue}));
        def.setVisible(defaultValue != null && formMeta.isShowDefault());
        
        feedbackContainer.add(desc);
        feedbackContainer.add(extDesc);
        feedbackContainer.add(def);

        ((WebMarkupContainer) container).add(new Label("field-title", new LenientResourceModel(formMeta.getFieldNameKey())));
        ((WebMarkupContainer) container).add(feedbackContainer);
        
        return container;
    }
}
