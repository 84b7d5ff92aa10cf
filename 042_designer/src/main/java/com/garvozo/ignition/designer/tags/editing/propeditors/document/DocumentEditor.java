/*
 * Edits a JSON document tag property in a JSON editor panel. getValue reads and unwraps the
 * target's value and passes on only a String or a document element. initialize turns that value
 * into the editor's model and getDisplayValue into a short summary. commit converts the editor's
 * JSON back into a document element and stores it on the target.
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

import static java.lang.String.format;

public class DocumentEditor<T extends PropertyConfigurationController> extends CustomPropertyEditor<T> {

    protected JsonEditor editor;

    public DocumentEditor() {
        setLayout(new BorderLayout());
        editor = new JsonEditor("", true);
        editor.setPreferredSize(new Dimension(750, 350));
        add(editor, BorderLayout.CENTER);
    }

    protected Object getValue(T controller, Property property) {

        Object ret = null;

        if (controller != null) {
            Object v = controller.getTarget().getOrDefault(property);
            if (v instanceof QualifiedValue) {
                v = ((QualifiedValue) v).getValue();
            }

            ret = v;
        }

        // Any other type is logged and treated as null, so initialize opens an empty object and
        // the display reads "[null]".
        if (ret != null && !(ret instanceof String) && !(DocumentElement.class.isAssignableFrom(ret.getClass()))) {
            LoggerFactory.getLogger(getClass()).warn("Invalid value '{}' on tag, cannot be converted to JSON", ret);
            ret = null;
        }

        return ret;
    }

    @Override
    public void initialize(T controller, Property property) {
        Object val = getValue(controller, property);
        DocumentModel model;

        if (val == null) {
            // Null, including the case of no controller, opens an empty JSON object.
            model = new DocumentModel("{}");
        } else if (val instanceof String) {
            model = new DocumentModel((String) val);
        } else {
            model = new DocumentModel((DocumentElement) val);
        }

        editor.setModel(model);

    }

    @Override
    public String getDisplayValue(T controller, Property property) {
        Object v = getValue(controller, property);

        if (v == null) {
            return "[null]";
        } else if (v instanceof DocumentArray) {
            // Arrays show their element count, e.g. three elements give "{Array = 3}"; objects and
            // String values both show "{document}".
            return format("{Array = %d}", ((DocumentArray) v).size());
        } else {
            return "{document}";
        }
    }

    @Override
    public boolean commit(T controller, Property property) throws Exception {
        // The value is rebuilt from the editor's JSON element and wrapped only when the property's
        // declared type is a QualifiedValue.
        Object newVal = DocumentElement.fromJson(editor.getJsonElement());

        if (QualifiedValue.class.isAssignableFrom(property.getType())) {
            newVal = new BasicQualifiedValue(newVal);
        }

        controller.getTarget().set(new PropertyValue(property, newVal));

        return true;
    }
}
