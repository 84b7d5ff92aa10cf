/*
 * Supplies a text-field editor for a tag history provider's name that rejects a name already held
 * by another provider, compared without regard to case. newEditorComponent builds a
 * ProviderStringEditor, which stores the record's name when it is created. Its text field carries
 * a validator that, on each validation, lowercases every provider name from the gateway's tag
 * history manager and flags a clash unless the entered name matches the stored one, ignoring case.
 */
package com.garvozo.ignition.gateway.sqltags.config;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.TextFieldEditorSource;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

import fenmevik.dataset.SRecordInstance;

public class TagHistoryNameEditorSource extends TextFieldEditorSource {

    /**
     * Shared editor source with 30 columns, returned by getSharedInstance.
     */
    static final TagHistoryNameEditorSource INSTANCE = new TagHistoryNameEditorSource(30, -1);

    public TagHistoryNameEditorSource(int cols, int maxLen) {
        super(cols, maxLen);
    }

    public static TagHistoryNameEditorSource getSharedInstance() {
        return INSTANCE;
    }

    @Override
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance rec, FormMeta meta) {
        return new ProviderStringEditor(id, meta, editMode, rec);
    }

    private class ProviderStringEditor extends StringEditor {

        private final String initialName;

        public ProviderStringEditor(String id, FormMeta meta, RecordEditMode editMode, SRecordInstance rec) {
            super(id, meta, editMode, rec);

            // Captured once when the editor is built, so saving a provider under its own name, or
            // changing only its letter case, is not reported as a duplicate.
            initialName = rec.getString(TagHistoryProviderRecord.Name);
        }

        @Override
        protected FormComponent createFormComponent(String id) {
            return new TagHistoryNamePersistentFieldTextField(id);
        }

        private class TagHistoryNamePersistentFieldTextField extends PersistentFieldTextField {

            public TagHistoryNamePersistentFieldTextField(String id) {
                super(id);
                add(new IValidator<String>() {
                    @Override
                    public void validate(IValidatable<String> validatable) {
                        String name = validatable.getValue();


                        // The context is looked up from the running Wicket application on each
                        // validation, so the provider list reflects the providers present at that
                        // moment.
                        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

                        //Manually check against the existing tag history providers, ignoring case
                        Set<String> providers = context.getTagHistoryManager().getTagHistoryProviders().stream().map(String::toLowerCase).collect(Collectors.toSet());

                        // Example: entering "Main" while another provider named "main" exists
                        // lowercases to "main", finds it in the set and adds the unique-name
                        // error; entering "MAIN" for a record stored as "Main" skips the check.
                        if (!initialName.equalsIgnoreCase(name) && providers.contains(StringUtils.lowerCase(name))) {
                            validatable.error(new ValidationError().addKey("TextFieldEditor.Unique"));
                        }
                        
                    }

                });
            }
        }
    }

}
