/*
 * Base for editors whose input is a single Wicket form component: the subclass creates it under id
 * "editor", and this class installs the field's validators and label on it before adding it beside
 * the field row.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.FormComponent;

import fenmevik.dataset.SRecordInstance;

public abstract class AbstractFormComponentEditor<T> extends AbstractEditor {
    FormComponent<T> formComponent;

    public AbstractFormComponentEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        super(id, formMeta, editMode, record);
        // Runs inside the constructor, so an override must not rely on its own subclass's instance
        // fields being set yet.
        formComponent = createFormComponent("editor");

        formMeta.installValidators(formComponent);
        formComponent.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));

        add(formComponent);
    }

    public FormComponent<T> getFormComponent() {
        return formComponent;
    }

    protected abstract FormComponent<T> createFormComponent(String id);
}
