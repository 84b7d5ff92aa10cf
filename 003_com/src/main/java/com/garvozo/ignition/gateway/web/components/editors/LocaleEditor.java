/*
 * Edits a record field that holds a java.util.Locale, using a drop-down of the locales the JVM
 * reports as available. The LocaleEditor constructor builds the drop-down, applies the FormMeta's
 * validators and label, and adds it to the panel. The drop-down's choices are sorted
 * case-insensitively by display language, then by display country. Each choice is shown as
 * "Language (Country)", or as "Language (General)" when the country is blank. LocaleEditorSource
 * is the shared factory that creates these editors.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class LocaleEditor extends AbstractEditor {

    public LocaleEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        super(id, formMeta, editMode, record);
        // Built under the id "editor", so the panel's markup must contain a component with that
        // id.
        LocaleDropdownChoice dropdown = new LocaleDropdownChoice("editor", record);
        // Validators come from the field's FormMeta and are installed before the component joins
        // the panel.
        formMeta.installValidators(dropdown);
        // The label is resolved from the field-name key and used in Wicket feedback messages for
        // this drop-down.
        dropdown.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));
        add(dropdown);
    }

    private class LocaleDropdownChoice extends DropDownChoice<Locale> implements IRecordFieldComponent {

        public LocaleDropdownChoice(String id, SRecordInstance record) {
            super(id);

            List<Locale> choices = new ArrayList<Locale>();
            // The array is copied into a mutable list because Collections.sort needs to reorder
            // it.
            for (Locale l : Locale.getAvailableLocales()) {
                choices.add(l);
            }

            // Display names are in the JVM default locale. For example, en_US and en_CA tie on
            // "English", so the country decides and "Canada" sorts before "United States".
            Collections.sort(choices, new Comparator<Locale>() {
                @Override
                public int compare(Locale o1, Locale o2) {
                    int r = o1.getDisplayLanguage().compareToIgnoreCase(
                            o2.getDisplayLanguage());
                    if (r == 0) {
                        r = o1.getDisplayCountry().compareToIgnoreCase(
                                o2.getDisplayCountry());
                    }

                    return r;
                }
            });

            setChoices(choices);
            setChoiceRenderer(new ChoiceRenderer<Locale>() {
                @Override
                public Object getDisplayValue(Locale value) {
                    // A null value means nothing is selected, so no display text is produced.
                    if (value == null) {
                        return null;
                    }

                    // For example, fr_CA is shown as "French (Canada)", and plain fr, whose
                    // country is blank, is shown as "French (General)".
                    return String.format("%s (%s)",
                            value.getDisplayLanguage(),
                            StringUtils.isBlank(value.getDisplayCountry())
                                    ? "General"
                                    : value.getDisplayCountry());
                }
            });
        }

        @Override
        public SFieldMeta getFieldMeta() {
            // Reports the FormMeta's field as the one this drop-down edits.
            return getFormMeta().getField();
        }
    }

    public static class LocaleEditorSource implements IEditorSource {

        /**
         * Shared factory; each call to newEditorComponent still creates a new LocaleEditor.
         */
        public static final LocaleEditorSource INSTANCE = new LocaleEditorSource();

        @Override
        public Component newEditorComponent(String id,
                                            RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
            return new LocaleEditor(id, formMeta, editMode, record);
        }
    }
}
