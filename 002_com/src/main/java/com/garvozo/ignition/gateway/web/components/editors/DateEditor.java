/*
 * Editor for a date field: it builds a text field that parses and formats values with the pattern
 * given by its source, attaches a calendar pop-up, and gives it the field's validators and label
 * like the other single-input editors.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.datetime.PatternDateConverter;
import org.apache.wicket.datetime.markup.html.form.DateTextField;
import org.apache.wicket.extensions.yui.calendar.DatePicker;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class DateEditor extends AbstractEditor {
    String datePattern;

    public DateEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record,
                      String datePattern) {
        super(id, formMeta, editMode, record);
        // Must be set before the field below is built, because DateEditorField's constructor reads
        // it for its converter.
        this.datePattern = datePattern;

        DateEditorField field = new DateEditorField("editor");
        formMeta.installValidators(field);
        field.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));

        add(field);
    }

    private class DateEditorField extends DateTextField implements IRecordFieldComponent {
        public DateEditorField(String id) {
            // No model is passed; the true flag asks the converter to apply the client's time-zone
            // difference.
            super(id, null, new PatternDateConverter(datePattern, true));
            add(new DatePicker());
            setOutputMarkupId(true);
        }

        public SFieldMeta getFieldMeta() {
            return getFormMeta().getField();
        }
    }
}
