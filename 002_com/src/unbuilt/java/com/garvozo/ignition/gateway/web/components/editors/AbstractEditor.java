/*
 * Base panel for field editors. Its model wraps the field's FormMeta, and its constructor adds a
 * row under id "field-row" showing the field's title, descriptions and default value; subclasses
 * then add their own input and read the metadata back through getFormMeta. An optional
 * extended-description source may vary the text by locale, mode and record.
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
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.model.StringResourceModel;

import fenmevik.dataset.SRecordInstance;

/**
 * An editor is in charge of providing a component that can manipulate a particular field on this record
 * object. Some editors are simple, editing just a single field directly. However, editors are allowed to
 * be full composites.
 */
public abstract class AbstractEditor extends Panel {
    public AbstractEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        super(id, new FormMetaModel(formMeta));
        // The model is set by super first, so createFieldRow can already read the FormMeta; an
        // override of createFieldRow also runs here, before any subclass fields are initialized.
        add(createFieldRow("field-row", editMode, record));
    }

    protected FormMeta getFormMeta() {
        return (FormMeta) getDefaultModelObject();
    }

    /**
     * Builds the row holding the field title, description, extended description and default value.
     * Subclasses add the actual input component themselves.
     */
    protected Component createFieldRow(String id, RecordEditMode editMode, SRecordInstance record) {

        FormMeta formMeta = getFormMeta();

        // Transparent, so components that the markup nests inside the row but that are added to
        // the panel can still be resolved.
        WebMarkupContainer row = new TransparentWebMarkupContainer(id);
        FormComponentFeedbackRow cell2 = new DynamicEditorFeedbackRow("field-body");

        // EDIT picks the edit-mode key; any other mode, including null, picks the add-mode key.
        String descKey = editMode == RecordEditMode.EDIT ? formMeta.getFieldDescriptionKeyEditMode() : formMeta.
            getFieldDescriptionKeyAddMode();
        // A missing resource yields the empty default instead of an error; escaping is turned off
        // below so the text may carry HTML markup.
        MultiLineLabel desc = new MultiLineLabel("field-description",
                                                 new ResourceModel(descKey, ""));
        desc.setEscapeModelStrings(false);
        desc.setVisible(!TypeUtilities.isNullOrEmpty(formMeta.getFieldDescriptionKey()));

        FormMeta.IExtendedDescriptionSource eds = formMeta.getExtendedDescriptionSource();
        // The extended text is computed once, at construction, with the locale current at that
        // moment; without a source the label is hidden.
        MultiLineLabel extDesc = new MultiLineLabel("field-description-extended",
                                                    new Model(
                                                            eds == null ? "" : eds.getExtendedDescription(getLocale(),
                                                                                                          editMode,
                                                                                                          record)));
        extDesc.setEscapeModelStrings(false);
        extDesc.setVisible(eds != null);

        Object defaultValue = formMeta.getField().getUserProperty(PersistentRecord.DEFAULT_VALUE);
        // Shown only when the field has a DEFAULT_VALUE user property and the FormMeta asks for
        // defaults; the value fills the first placeholder of the RecordEditForm.FieldDefault
        // message.
        Label def = new Label("field-default", new StringResourceModel("RecordEditForm.FieldDefault", null,
                                                                       new Object[] {defaultValue}));
        def.setVisible(defaultValue != null && formMeta.isShowDefault());

        cell2.add(desc);
        cell2.add(extDesc);
        cell2.add(def);

        row.add(new Label("field-title", new LenientResourceModel(formMeta.getFieldNameKey())));
        row.add(cell2);

        return row;
    }


}
