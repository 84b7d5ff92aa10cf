/*
 * Provides a form editor whose input is a drop-down of the names of the gateway's configured email
 * profiles, so a record field stores the chosen profile's name. The outer constructor builds the
 * drop-down, installs the form field's validators and label on it, and adds it as the editor's
 * child. The inner drop-down loads the profile names from the gateway context when it is built,
 * and links itself to the form's field through the outer editor's form meta.
 */
package com.garvozo.ignition.alarming.web;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.mail.EmailProfile;
import com.garvozo.ignition.gateway.mail.EmailProfileSettingsRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.AbstractEditor;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.form.DropDownChoice;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class EmailProfileSelectionEditor extends AbstractEditor {

    public EmailProfileSelectionEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        super(id, formMeta, editMode, record);
        EmailProfileDropdownChoice choice = new EmailProfileDropdownChoice("editor");
        // Validators come from the field's form meta, so the same rules defined for that field
        // apply to the chosen name.
        formMeta.installValidators(choice);
        choice.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));
        this.add(choice);
    }

    private class EmailProfileDropdownChoice extends DropDownChoice<String> implements IRecordFieldComponent {

        public EmailProfileDropdownChoice(String id) {
            super(id);
            // The gateway context is reached through the current Wicket application, cast to
            // IgnitionWebApp.
            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            // Offer the names of all configured email profiles, sorted alphabetically
            List<String> choices = context.getEmailProfileManager().getProfiles().stream()
                    .map(EmailProfile.Managed::getSettingsRecord)
                    .map(EmailProfileSettingsRecord::getName)
                    .sorted()
                    .collect(Collectors.toList());
            // The list is fixed when the component is built, so profiles added or renamed later
            // appear only once the editor is created again.
            setChoices(choices);
        }

        @Override
        public SFieldMeta getFieldMeta() {
            // Ties the selected value to the field described by the enclosing editor's form meta.
            return EmailProfileSelectionEditor.this.getFormMeta().getField();
        }
    }
}
