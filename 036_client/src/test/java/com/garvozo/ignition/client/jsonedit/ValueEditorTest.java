/*
 * Checks that picking a label in the searchable popup of a long enumeration writes the number
 * mapped to that label into the document node. The test builds a thirty-entry enum object,
 * attaches schema helpers to a panel, fills a popup by reflection and then runs the picker's OK
 * action.
 */
package com.garvozo.ignition.client.jsonedit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.client.util.gui.SearchableChoicePicker;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.jidesoft.popup.JidePopup;

import java.awt.Component;
import java.lang.reflect.Method;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class ValueEditorTest {

    /**
     * A choice taken in the searchable popup of a long enumeration stores the value that the
     * choice's label stands for, not the label.
     */
    @Test
    void searchableChoiceStoresTheChosenValue() throws Exception {
        JsonObject choices = new JsonObject();
        for (int i = 0; i < 30; i++) {
            // Each label "Speed i" maps to the number i, so the label "Speed 7" stands for 7.
            choices.addProperty("Speed " + i, i);
        }
        JsonObject schema = new JsonObject();
        schema.add("enum", choices);
        DocumentNode node = new DocumentModel("{\"speed\": 3}").getRoot().findChild("speed").get();
        JPanel panel = new JPanel();
        new ValueEditor(node, null).addSchemaHelpers(new JsonSchema(schema), panel);

        // The first component the helpers add to the panel is taken to be the popup button.
        Component button = panel.getComponent(0);
        // initPopup is looked up and opened by reflection; the test relies on it setting a picker
        // as the popup's content pane.
        Method initPopup = button.getClass().getDeclaredMethod("initPopup", JidePopup.class);
        initPopup.setAccessible(true);
        JidePopup popup = new JidePopup();
        initPopup.invoke(button, popup);
        @SuppressWarnings("unchecked")
        SearchableChoicePicker<String> picker = (SearchableChoicePicker<String>) popup.getContentPane();
        picker.setValue("Speed 7");
        picker.getOkAction().actionPerformed(null);

        // The node started at 3, so 7 can come only from the chosen label's mapped value.
        assertEquals(new JsonPrimitive(7), node.toJson());
    }
}
