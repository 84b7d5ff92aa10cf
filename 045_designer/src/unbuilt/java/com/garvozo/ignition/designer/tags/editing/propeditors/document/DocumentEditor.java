/*
 * Edits a JSON document property in a JsonEditor. getValue reads the target's value, unwraps a
 * QualifiedValue and keeps the result only if it is a String or a DocumentElement. Any other value
 * is logged as a warning and treated as null. Both initialize and getDisplayValue go through
 * getValue, and initialize loads the editor model that commit later reads back as JSON, wraps if
 * needed and sets on the target.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.document;

import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;

import org.slf4j.LoggerFactory;

public class DocumentEditor<T extends PropertyConfigurationController> extends CustomPropertyEditor<T> {

    /**
     * Built with an empty string here; initialize replaces its model with one made from the
     * property's value.
     */
    protected JsonEditor editor;

    public DocumentEditor() {
        setLayout(new BorderLayout());
        editor = new JsonEditor("", true);
        editor.setPreferredSize(new Dimension(750, 350));
        add(editor, BorderLayout.CENTER);
    }

    protected Object getValue(T controller, Property property) {
        Object result = null;
        if (controller != null) {
            Object v = controller.getTarget().getOrDefault(property);
            if (v != null && v instanceof QualifiedValue) {
                v = ((QualifiedValue) v).getValue();
            }
            result = v;
        }
        // A value of another type, such as an Integer 5, is logged and returned as null, so
        // initialize opens an empty object and getDisplayValue shows "[null]".
        if (result != null && !(result instanceof String) && !DocumentElement.class.isAssignableFrom(result.getClass())) {
            LoggerFactory.getLogger(getClass()).warn("Invalid value '{}' on tag, cannot be converted to JSON", result);
            result = null;
        }
        return result;
    }

    @Override
    public void initialize(T controller, Property property) {
        Object value = getValue(controller, property);
        DocumentModel model;
        if (value == null) {
            // A missing or rejected value starts the editor on an empty JSON object.
            model = new DocumentModel("{}");
        } else if (value instanceof String) {
            model = new DocumentModel((String) value);
        } else {
            // The cast holds because getValue returns only null, a String or a DocumentElement.
            model = new DocumentModel((DocumentElement) value);

        }
        editor.setModel(model);
    }


    @Override
    public String getDisplayValue(T controller, Property property) {
        Object v = getValue(controller, property);
        if (v == null) return "[null]";
        // Arrays show their element count, so 3 elements give "{Array = 3}"; any other document
        // shows "{document}".
        if (v instanceof DocumentArray)
            return String.format("{Array = %d}", ((DocumentArray) v).size());

        return "{document}";
    }

    @Override
    public boolean commit(T controller, Property property) throws Exception {

        // Stores the result of DocumentElement.fromJson instead of text, even when the property
        // first held a String.
        Object newVal = DocumentElement.fromJson(editor.getJsonElement());
        if (QualifiedValue.class.isAssignableFrom(property.getType())) {
            newVal = new BasicQualifiedValue(newVal);
        }

        controller.getTarget().set(
            new PropertyValue(property, newVal)
        );
        return true;
    }
}
